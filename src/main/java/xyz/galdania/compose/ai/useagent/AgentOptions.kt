/*
 * Mutable settings bag for useAgent. optionOf fills a fresh instance through a receiver block.
 * toChatOptions passes on only the connection and reply fields; tools, maxSteps, parallelToolCalls
 * and the callbacks stay here.
 */
package xyz.galdania.compose.ai.useagent

import kotlinx.serialization.json.JsonElement
import xyz.galdania.compose.ai.usechat.AssistantMessage
import xyz.galdania.compose.ai.usechat.ChatMessage
import xyz.galdania.compose.ai.usechat.ChatOptions
import xyz.galdania.compose.ai.usechat.ChatUsage
import xyz.galdania.compose.ai.usechat.FinishReason
import xyz.galdania.compose.ai.usechat.ToolCallPart

/**
 * useAgent 的配置选项。连接与回复设置的含义同 [ChatOptions]。
 *
 * @property initialMessages 初始消息
 * @property tools 模型可调用的工具
 * @property maxSteps 每次发送最多请求的回复数
 * @property parallelToolCalls 一次回复中的多个工具调用是否同时执行
 * @property onToolCall 每个被请求的工具调用
 * @property onToolResult 每个工具结果（调用 ID、工具名、结果、是否出错）
 * @property onFinish 不含工具调用的最终回复（消息、用量、结束原因）
 * @property onError 一次发送失败时的错误
 */
class AgentOptions {
    var baseUrl: String = ""
    var apiKey: String = ""
    var model: String = ""
    var systemPrompt: String = "You are a helpful assistant."
    var stream: Boolean = true
    var temperature: Float = 0.7f
    /**
     * When this is null, the request body leaves out max_tokens entirely, because the provider
     * adds that field only for a non-null value.
     */
    var maxTokens: Int? = null
    var initialMessages: List<ChatMessage> = emptyList()
    var tools: List<Tool<*>> = emptyList()
    /**
     * With the default of 10, a send gets at most ten assistant replies, however many tool calls
     * they make.
     */
    var maxSteps: Int = 10
    var parallelToolCalls: Boolean = true
    var onToolCall: ((ToolCallPart) -> Unit)? = null
    var onToolResult: ((toolCallId: String, toolName: String, result: JsonElement, isError: Boolean) -> Unit)? = null
    var onFinish: ((AssistantMessage, ChatUsage?, FinishReason?) -> Unit)? = null
    var onError: ((Throwable) -> Unit)? = null

    /** 请求中使用的模型名称 */
    val effectiveModel: String get() = model

    /** 连接与回复设置；Agent 的回调由 useAgent 自行调用，不带入 */
    fun toChatOptions(): ChatOptions =
        ChatOptions(baseUrl, apiKey, model, systemPrompt, stream, temperature, maxTokens)

    companion object {
        fun optionOf(block: AgentOptions.() -> Unit): AgentOptions = AgentOptions().apply(block)
    }
}
