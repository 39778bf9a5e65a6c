package xyz.galdania.compose.ai.usechat

import androidx.compose.runtime.Immutable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Tool Result Part
 *
 * Result from executing a tool.
 *
 * @property toolCallId Tool call ID
 * @property toolName Tool name
 * @property result Execution result (JSON element)
 * @property isError Whether this is an error result
 */
@Serializable
@SerialName("tool_result")
@Immutable
data class ToolResultPart(
    val toolCallId: String,
    val toolName: String,
    val result: JsonElement,
    val isError: Boolean = false,
)
