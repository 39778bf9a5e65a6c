package xyz.galdania.compose.ai.usechat

import androidx.compose.runtime.Immutable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A part of a user message: [TextPart] or [ImagePart].
 */
sealed interface UserContentPart

/**
 * A part of an assistant message: [TextPart], [ReasoningPart] or [ToolCallPart].
 */
sealed interface AssistantContentPart

/**
 * Text content.
 */
@SerialName("text")
@Serializable
@Immutable
public data class TextPart(val text: String) : UserContentPart, AssistantContentPart

/**
 * The model's reasoning, shown apart from its answer.
 */
@SerialName("reasoning")
@Serializable
@Immutable
public data class ReasoningPart(val text: String) : AssistantContentPart

/**
 * A tool call the model asks for.
 *
 * @property toolCallId Tool call ID
 * @property toolName Tool name
 * @property arguments The arguments as JSON text
 */
@SerialName("tool_call")
@Serializable
@Immutable
public data class ToolCallPart(
    val toolCallId: String,
    val toolName: String,
    val arguments: String,
) : AssistantContentPart
