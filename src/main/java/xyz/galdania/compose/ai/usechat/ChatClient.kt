/*
 * Sends chat-completions requests over java.net.http. chat and streamChat build the body through
 * the OpenAI provider and post it on the IO dispatcher. chat joins the response lines and parses
 * them as one reply, while streamChat parses line by line into events. post records the last
 * in-flight future and body stream, so close, called from another thread, can end them.
 */
package xyz.galdania.compose.ai.usechat

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.stream.Stream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import xyz.galdania.compose.ai.useagent.Tool

/**
 * 通过 HTTP 调用 chat-completions API 的客户端，由 [options] 的 baseUrl、apiKey 与 model 创建其 [ChatProvider]。
 */
class ChatClient(val options: ChatOptions) {
    /**
     * The provider is always OpenAIChatProvider, built from the same options this client holds.
     */
    private val provider: ChatProvider = OpenAIChatProvider(options.baseUrl, options.apiKey, options.model)
    private val http = HttpClient.newHttpClient()

    /**
     * Both fields are volatile because post writes them on an IO thread while close may read them
     * from any thread. Each post overwrites them, so close reaches only the latest request.
     */
    @Volatile private var inFlight: CompletableFuture<*>? = null
    @Volatile private var body: Stream<String>? = null

    /**
     * 请求一次完整回复。
     */
    suspend fun chat(
        messages: List<ChatMessage>,
        tools: List<Tool<*>> = emptyList(),
        model: String = options.effectiveModel,
    ): ChatResponseResult = withContext(Dispatchers.IO) {
        // The response lines are rejoined with "\n" into one text for parseResponse, and use
        // closes the body afterwards.
        val text = post(requestBody(messages, tools, model, stream = false)).use { it.toList().joinToString("\n") }
        provider.parseResponse(text)
    }

    /**
     * 请求流式回复，每收到一行数据即产出其中的事件。
     */
    fun streamChat(
        messages: List<ChatMessage>,
        tools: List<Tool<*>> = emptyList(),
        model: String = options.effectiveModel,
    ): Flow<StreamEvent> = flow {
        // use closes the body when collection completes, fails or is cancelled. Lines for which
        // the provider returns null produce no event.
        post(requestBody(messages, tools, model, stream = true)).use { lines ->
            for (line in lines.iterator()) provider.parseStreamLine(line)?.let { emit(it) }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * 结束进行中的请求。
     */
    fun close() {
        inFlight?.cancel(true)
        body?.close()
    }

    private fun requestBody(messages: List<ChatMessage>, tools: List<Tool<*>>, model: String, stream: Boolean) =
        provider.buildRequestBody(messages, model, stream, options.temperature, options.maxTokens, options.systemPrompt, tools)

    private suspend fun post(requestBody: String): Stream<String> {
        // Trailing slashes are dropped from baseUrl before the endpoint path is appended.
        val request = HttpRequest.newBuilder(URI.create(provider.baseUrl.trimEnd('/') + provider.chatEndpoint))
            .apply { provider.buildAuthHeaders().forEach { (name, value) -> header(name, value) } }
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofLines()).also { inFlight = it }.await()
        val lines = response.body().also { body = it }
        // For an error status the whole body is read. For example, a 404 whose body is
        // {"error":{"message":"no model"}} throws "HTTP 404: no model"; a body that does not parse
        // that way is quoted raw.
        if (response.statusCode() >= 400) {
            val text = lines.use { it.toList().joinToString("\n") }
            // An error body parses to a failure whose IOException carries the server's message.
            val serverError = (provider.parseResponse(text) as? ChatResponseResult.Failure)?.error as? IOException
            throw IOException("HTTP ${response.statusCode()}: ${serverError?.message ?: text}")
        }
        return lines
    }
}
