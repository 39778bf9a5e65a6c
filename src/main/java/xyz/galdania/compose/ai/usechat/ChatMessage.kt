package xyz.galdania.compose.ai.usechat

import androidx.compose.runtime.Immutable

/**
 * 对话中的一条消息：用户消息、助手回复或工具结果。
 */
sealed interface ChatMessage

/**
 * 用户消息，由文本与图片组成。
 */
@Immutable
data class UserMessage(val content: List<UserContentPart>) : ChatMessage

/**
 * 助手回复。
 *
 * @property content 文本、推理与工具调用部分
 * @property model 生成回复的模型
 * @property usage token 用量
 * @property finishReason 结束原因
 */
@Immutable
data class AssistantMessage(
    val content: List<AssistantContentPart> = emptyList(),
    val model: String? = null,
    val usage: ChatUsage? = null,
    val finishReason: FinishReason? = null,
) : ChatMessage {
    /** 本条回复请求的工具调用 */
    val toolCalls: List<ToolCallPart> get() = content.filterIsInstance<ToolCallPart>()
}

/**
 * 工具消息，携带工具执行结果。
 */
@Immutable
data class ToolMessage(val content: List<ToolResultPart>) : ChatMessage

/**
 * 由内容部分创建一条用户消息。
 */
fun userMessage(content: List<UserContentPart>): ChatMessage = UserMessage(content)
