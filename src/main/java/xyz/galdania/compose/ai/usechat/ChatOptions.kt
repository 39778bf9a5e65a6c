package xyz.galdania.compose.ai.usechat

/**
 * useChat Hook 的配置选项。
 *
 * @property baseUrl API 基础地址
 * @property apiKey API 密钥
 * @property model 模型名称
 * @property systemPrompt 系统提示词
 * @property stream 是否使用流式响应（默认 true）
 * @property temperature 温度参数（0.0-2.0）
 * @property maxTokens 最大生成 token 数
 * @property throttleMs 流式输出的每个 chunk 处理间隔（毫秒）。
 *   设为 0 或负数表示禁用节流。默认 30ms。
 * @property onStream 每收到一段非空流式文本时回调
 * @property onFinish 流式回复结束时回调（消息、用量、结束原因）
 * @property onError 流式回复出错时回调
 */
data class ChatOptions(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val systemPrompt: String = "You are a helpful assistant.",
    val stream: Boolean = true,
    val temperature: Float = 0.7f,
    val maxTokens: Int? = null,
    val throttleMs: Int = 30,
    val onStream: ((String) -> Unit)? = null,
    val onFinish: ((AssistantMessage, ChatUsage?, FinishReason?) -> Unit)? = null,
    val onError: ((Throwable) -> Unit)? = null,
) {
    /** 请求中使用的模型名称 */
    val effectiveModel: String get() = model
}
