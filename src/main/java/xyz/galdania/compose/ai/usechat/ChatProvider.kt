package xyz.galdania.compose.ai.usechat

import xyz.galdania.compose.ai.useagent.Tool
import xyz.galdania.compose.ai.useagent.ToolChoice

/**
 * Chat Provider 接口，定义与不同 AI 提供商交互的能力。
 */
interface ChatProvider {
    /** 提供商名称标识 */
    val name: String

    /** API 基础 URL */
    val baseUrl: String

    /** API Key */
    val apiKey: String

    /** 默认模型名称 */
    val defaultModel: String

    /** 聊天端点路径，如 "/chat/completions" */
    val chatEndpoint: String
        get() = "/chat/completions"

    /**
     * 构建请求头（包含认证信息）
     */
    fun buildAuthHeaders(): Map<String, String>

    /**
     * 构建聊天请求体 JSON
     *
     * @param messages 对话消息列表
     * @param model 模型名称
     * @param stream 是否流式
     * @param temperature 温度参数（null 使用默认）
     * @param maxTokens 最大 token 数（null 不限制）
     * @param systemPrompt 系统提示词（null 不注入）
     * @param tools function-calling 工具定义；空表示本轮不带工具。
     * @param toolChoice 工具选择策略；默认 [ToolChoice.Auto]（空 tools 时不影响）。
     */
    fun buildRequestBody(
        messages: List<ChatMessage>,
        model: String,
        stream: Boolean,
        temperature: Float?,
        maxTokens: Int?,
        systemPrompt: String?,
        tools: List<Tool<*>> = emptyList(),
        toolChoice: ToolChoice = ToolChoice.Auto,
    ): String

    /**
     * 解析流式响应的单行数据。
     *
     * @return 解析出的流事件，或 null 表示忽略
     */
    fun parseStreamLine(line: String): StreamEvent?

    /**
     * 解析非流式响应体（整个响应体是一个 JSON 对象）
     *
     * @param body 非流式 JSON 响应体
     * @return 完整的 AI 回复文本，或解析失败信息
     */
    fun parseResponse(body: String): ChatResponseResult
}
