package xyz.galdania.compose.ai.useagent

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import kotlinx.collections.immutable.ImmutableList
import xyz.galdania.compose.ai.usechat.ChatMessage
import xyz.galdania.compose.ai.usechat.UserContentPart

/**
 * Object wrapping the state and actions of an agent.
 *
 * @property messages The conversation, including tool calls and their results.
 * @property isLoading Whether a send is running.
 * @property error The error of the last send, if it failed.
 * @property send Sends a user message and runs the agent loop; empty content sends nothing.
 * @property setMessages Replaces the conversation.
 * @property appendMessage Appends a message to the conversation.
 * @property stop Cancels the running send.
 */
@Stable
data class AgentHolder(
    val messages: State<ImmutableList<ChatMessage>>,
    val isLoading: State<Boolean>,
    val error: State<Throwable?>,
    val send: (List<UserContentPart>) -> Unit,
    val setMessages: (List<ChatMessage>) -> Unit,
    val appendMessage: (ChatMessage) -> Unit,
    val stop: () -> Unit,
)
