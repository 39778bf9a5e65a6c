package xyz.galdania.compose.ai.usechat

/**
 * 一次回复的 token 用量。
 */
data class ChatUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
)
