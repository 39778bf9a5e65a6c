/*
 * Either a parsed assistant reply with its usage and finish reason, or the exception that stopped
 * the parse.
 */
package xyz.galdania.compose.ai.usechat

/**
 * 一次完整（非流式）回复的解析结果。
 */
sealed interface ChatResponseResult {
    data class Success(
        val message: AssistantMessage,
        val usage: ChatUsage?,
        val finishReason: FinishReason?,
    ) : ChatResponseResult

    data class Failure(val error: Exception) : ChatResponseResult
}
