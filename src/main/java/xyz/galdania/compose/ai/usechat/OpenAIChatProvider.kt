/*
 * Translates between the library's message model and OpenAI-style JSON. buildRequestBody
 * serializes the system prompt, the conversation, the tool definitions and the sampling fields
 * into one body. parseStreamLine turns one server-sent line into zero, one or several
 * StreamEvents. parseResponse turns a whole body into a ChatResponseResult and reports failures as
 * values instead of throwing. The string and int helpers make every missing or wrongly typed field
 * read as null or 0, so partial chunks never throw on lookup.
 */
package xyz.galdania.compose.ai.usechat

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import xyz.galdania.compose.ai.useagent.Tool
import xyz.galdania.compose.ai.useagent.ToolChoice

/**
 * OpenAI 风格 chat-completions API 的 [ChatProvider]。
 */
class OpenAIChatProvider(
    override val baseUrl: String,
    override val apiKey: String,
    override val defaultModel: String,
) : ChatProvider {
    override val name: String = "openai"

    /**
     * The bearer header carries apiKey, and the content type marks the JSON body.
     */
    override fun buildAuthHeaders(): Map<String, String> =
        mapOf("Authorization" to "Bearer $apiKey", "Content-Type" to "application/json")

    override fun buildRequestBody(
        messages: List<ChatMessage>,
        model: String,
        stream: Boolean,
        temperature: Float?,
        maxTokens: Int?,
        systemPrompt: String?,
        tools: List<Tool<*>>,
        toolChoice: ToolChoice,
    ): String = buildJsonObject {
        put("model", model)
        put("messages", buildJsonArray {
            // When present, the system prompt is always the first entry; a null prompt adds no
            // system message.
            systemPrompt?.let { add(buildJsonObject { put("role", "system"); put("content", it) }) }
            // One tool message per result: the API takes a single tool_call_id a message.
            messages.forEach { message -> toOpenAI(message).forEach { add(it) } }
        })
        // tools and tool_choice are sent only together, so a request without tools never carries a
        // tool_choice.
        if (tools.isNotEmpty()) {
            put("tools", JsonArray(tools.map {
                buildJsonObject {
                    put("type", "function")
                    put("function", Json.encodeToJsonElement(OpenAIFunctionDefinition(it.name, it.description, it.parameters)))
                }
            }))
            put("tool_choice", toolChoice.value)
        }
        temperature?.let { put("temperature", it) }
        maxTokens?.let { put("max_tokens", it) }
        put("stream", stream)
        // include_usage is requested only when streaming, and usage then arrives in its own chunk,
        // which parseStreamLine turns into a Delta.
        if (stream) putJsonObject("stream_options") { put("include_usage", true) }
    }.toString()

    /**
     * A single ToolMessage can expand into several API messages, which is why this returns a list.
     */
    private fun toOpenAI(message: ChatMessage): List<JsonObject> = when (message) {
        is UserMessage -> listOf(buildJsonObject {
            put("role", "user")
            put("content", JsonArray(message.content.map { toOpenAI(toContentPart(it)) }))
        })
        is AssistantMessage -> listOf(buildJsonObject {
            put("role", "assistant")
            // Reasoning parts are not sent back. Text parts are concatenated without a separator,
            // and an assistant message with only tool calls sends "" as its content.
            put("content", message.content.filterIsInstance<TextPart>().joinToString("") { it.text })
            if (message.toolCalls.isNotEmpty()) put("tool_calls", JsonArray(message.toolCalls.map {
                buildJsonObject {
                    put("id", it.toolCallId)
                    put("type", "function")
                    put("function", Json.encodeToJsonElement(OpenAIFunctionCall(it.toolName, it.arguments)))
                }
            }))
        })
        is ToolMessage -> message.content.map {
            buildJsonObject {
                put("role", "tool")
                put("tool_call_id", it.toolCallId)
                // The result is sent as its JSON text, so a string result keeps its quotes:
                // JsonPrimitive("x") is sent as "\"x\"", while 42.0 is sent as "42.0".
                put("content", it.result.toString())
            }
        }
    }

    private fun toContentPart(part: UserContentPart): OpenAIContentPart = when (part) {
        is TextPart -> OpenAIContentPart.Text(part.text)
        is ImagePart -> OpenAIContentPart.ImageUrl(if (part.isUrl) part.data else "data:${part.mimeType};base64,${part.data}")
    }

    private fun toOpenAI(part: OpenAIContentPart): JsonObject = when (part) {
        is OpenAIContentPart.Text -> buildJsonObject { put("type", "text"); put("text", part.text) }
        is OpenAIContentPart.ImageUrl -> buildJsonObject {
            put("type", "image_url")
            putJsonObject("image_url") { put("url", part.url); put("detail", part.detail) }
        }
    }

    override fun parseStreamLine(line: String): StreamEvent? {
        // Lines that do not start with data:, such as blank separators or event: lines, give null
        // and are skipped by the caller.
        if (!line.startsWith("data:")) return null
        // The prefix is matched with or without the following space, because the remainder is
        // trimmed.
        val data = line.removePrefix("data:").trim()
        if (data == "[DONE]") return StreamEvent.Done
        val chunk = try {
            Json.parseToJsonElement(data).jsonObject
        } catch (e: IllegalArgumentException) {
            return StreamEvent.Error(e)
        }
        chunk["error"]?.let { return StreamEvent.Error(IOException(errorMessage(it))) }
        // Only the first choice is read. A chunk with an empty choices array leaves delta and
        // choice null, so only its usage can produce an event.
        val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
        val delta = choice?.get("delta") as? JsonObject
        val events = buildList {
            // Events from one line are ordered as reasoning, then tool-call fragments, then the
            // text Delta, and consumers receive them in that order.
            delta.string("reasoning_content")?.takeIf { it.isNotEmpty() }?.let { add(StreamEvent.ReasoningDelta(it)) }
            (delta?.get("tool_calls") as? JsonArray)?.forEach { call ->
                val function = call.jsonObject["function"] as? JsonObject
                add(StreamEvent.ToolCallDelta(
                    index = (call.jsonObject["index"] as? JsonPrimitive)?.intOrNull ?: 0,
                    toolCallId = call.jsonObject.string("id"),
                    toolName = function.string("name"),
                    argumentsDelta = function.string("arguments"),
                ))
            }
            val content = delta.string("content")
            val finishReason = choice.string("finish_reason")
            val usage = (chunk["usage"] as? JsonObject)?.let(::parseUsage)
            // A Delta is produced only when it carries something, so a usage-only final chunk
            // becomes Delta("", null, usage).
            if (!content.isNullOrEmpty() || finishReason != null || usage != null) {
                add(StreamEvent.Delta(content.orEmpty(), finishReason, usage))
            }
        }
        // For example, a line carrying reasoning and text yields a Multi of two events, and a line
        // carrying neither yields null.
        return when (events.size) {
            0 -> null
            1 -> events.single()
            else -> StreamEvent.Multi(events)
        }
    }

    override fun parseResponse(body: String): ChatResponseResult = try {
        val root = Json.parseToJsonElement(body).jsonObject
        // The thrown IOException is caught below and returned as a Failure, which is the shape
        // ChatClient inspects when reading an error status.
        root["error"]?.let { throw IOException(errorMessage(it)) }
        // A missing choices key or an empty array throws and so becomes a Failure.
        val choice = root.getValue("choices").jsonArray.first().jsonObject
        val message = choice.getValue("message").jsonObject
        val parts = buildList {
            message.string("reasoning_content")?.takeIf { it.isNotEmpty() }?.let { add(ReasoningPart(it)) }
            message.string("content")?.takeIf { it.isNotEmpty() }?.let { add(TextPart(it)) }
            (message["tool_calls"] as? JsonArray)?.forEach { call ->
                val function = call.jsonObject.getValue("function").jsonObject
                // A missing id, name or arguments value becomes "" rather than failing the whole
                // reply.
                add(ToolCallPart(call.jsonObject.string("id").orEmpty(), function.string("name").orEmpty(), function.string("arguments").orEmpty()))
            }
        }
        val usage = (root["usage"] as? JsonObject)?.let(::parseUsage)
        val finishReason = choice.string("finish_reason")?.let(FinishReason::fromString)
        // The model named in the response takes precedence over defaultModel.
        ChatResponseResult.Success(AssistantMessage(parts, root.string("model") ?: defaultModel, usage, finishReason), usage, finishReason)
    } catch (e: Exception) {
        ChatResponseResult.Failure(e)
    }

    private fun parseUsage(usage: JsonObject) = ChatUsage(
        promptTokens = usage.int("prompt_tokens"),
        completionTokens = usage.int("completion_tokens"),
        totalTokens = usage.int("total_tokens"),
    )

    /**
     * The message is the error's message field when there is one, otherwise the whole error JSON
     * as text.
     */
    private fun errorMessage(error: JsonElement): String = (error as? JsonObject).string("message") ?: error.toString()

    /**
     * A null receiver, a missing key, a JSON null or a non-primitive value all give null.
     */
    private fun JsonObject?.string(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull

    /**
     * A missing or non-integer count reads as 0, so a usage object with only total_tokens 30 gives
     * 0, 0, 30.
     */
    private fun JsonObject.int(key: String): Int = (get(key) as? JsonPrimitive)?.intOrNull ?: 0
}
