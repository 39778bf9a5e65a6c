package xyz.galdania.compose.ai.usechat

/**
 * 流式响应中解析出的事件。
 */
sealed interface StreamEvent {
    /** 一段回复文本，可附带结束原因与用量 */
    data class Delta(
        val content: String,
        val finishReason: String? = null,
        val usage: ChatUsage? = null,
    ) : StreamEvent

    /** 一段推理文本 */
    data class ReasoningDelta(val text: String) : StreamEvent

    /** 工具调用的一个片段，按 [index] 归并 */
    data class ToolCallDelta(
        val index: Int,
        val toolCallId: String?,
        val toolName: String?,
        val argumentsDelta: String?,
    ) : StreamEvent

    /** 流结束 */
    data object Done : StreamEvent

    /** 流中的错误 */
    data class Error(val error: Exception) : StreamEvent

    /** 同一行数据中的多个事件，按顺序处理 */
    data class Multi(val events: List<StreamEvent>) : StreamEvent
}
