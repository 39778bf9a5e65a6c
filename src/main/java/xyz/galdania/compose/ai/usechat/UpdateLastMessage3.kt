package xyz.galdania.compose.ai.usechat

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * Replaces the most recent message in the chat history with an updated version.
 *
 * @param getMessages Supplier function that returns the current list of chat messages
 * @param updatedMessage The updated version of the last message
 * @param setMessages Consumer function to update the message list
 */
internal suspend fun updateLastMessage3(
    getMessages: () -> ImmutableList<ChatMessage>,
    updatedMessage: AssistantMessage,
    setMessages: (ImmutableList<ChatMessage>) -> Unit,
) {
    // A mutable copy is needed because the ImmutableList from getMessages cannot be changed in
    // place.
    val msgs = getMessages().toMutableList()
    // With an empty history there is nothing to replace, so setMessages is never called and the
    // update is dropped.
    if (msgs.isEmpty()) return

    // Replace the last message with the updated version
    msgs[msgs.lastIndex] = updatedMessage
    setMessages(msgs.toImmutableList())
}
