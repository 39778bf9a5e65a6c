/*
 * Overwrites the final chat entry with the given assistant message by editing a mutable copy and
 * publishing it as an immutable list.
 */
package xyz.galdania.compose.ai.usechat

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * 用 [finalMessage] 替换消息列表中的最后一条；列表为空时不做任何事。
 */
fun replaceLastMessage(
    getMessages: () -> ImmutableList<ChatMessage>,
    finalMessage: AssistantMessage,
    setMessages: (ImmutableList<ChatMessage>) -> Unit,
) {
    val msgs = getMessages().toMutableList()
    if (msgs.isNotEmpty()) {
        msgs[msgs.lastIndex] = finalMessage
        setMessages(msgs.toImmutableList())
    }
}
