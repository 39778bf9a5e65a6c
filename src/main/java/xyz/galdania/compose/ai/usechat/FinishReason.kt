/*
 * Maps finish_reason strings to constants; fromString matches exactly, so any other string, such
 * as "paused", gives UNKNOWN.
 */
package xyz.galdania.compose.ai.usechat

/**
 * 回复结束的原因，对应 API 的 finish_reason。
 */
enum class FinishReason(val value: String) {
    STOP("stop"),
    LENGTH("length"),
    TOOL_CALLS("tool_calls"),
    CONTENT_FILTER("content_filter"),
    UNKNOWN("unknown");

    companion object {
        /** 未知的取值映射为 [UNKNOWN] */
        fun fromString(value: String): FinishReason = entries.find { it.value == value } ?: UNKNOWN
    }
}
