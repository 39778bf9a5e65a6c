/*
 * Stand-in for the LLM service, which can't be had here: a small local OpenAI-style
 * chat-completions server. Each reply is computed from the request:
 * - when tools are offered and the last message is the user's and names a tool, it calls that
 *   tool, with number properties taken from the numbers in the user's text in order and string
 *   properties from the text;
 * - after tool results, it answers with a sentence that holds each tool's name and result;
 * - otherwise it echoes the user's text and says how many images came with it.
 * Whole and streamed (SSE) replies; a wrong or missing Bearer key gets 401.
 */
package xyz.galdania.compose.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Arguments: `PORT API_KEY`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8089
    val apiKey = args.getOrNull(1) ?: "test-key"
    startChatStub(port, apiKey)
    println("chat stub: base URL http://localhost:$port/v1, key $apiKey")
}

/** Starts the stand-in on loopback; port 0 takes a free one. */
fun startChatStub(port: Int, apiKey: String): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it, apiKey) } }
        start()
    }

private class ToolCall(val id: String, val name: String, val arguments: String)

private class Reply(val text: String?, val toolCalls: List<ToolCall>)

private fun handle(exchange: HttpExchange, apiKey: String) {
    if (exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/chat/completions")) {
        return exchange.sendJson(404, error("Unknown path ${exchange.requestURI.path}"))
    }
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
        return exchange.sendJson(401, error("Incorrect API key provided"))
    }
    /**
     * Malformed JSON or a missing messages array throws here, where the OpenAI API answers with a
     * 400 error.
     */
    val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
    val messages = request.getValue("messages").jsonArray.map { it.jsonObject }
    val reply = reply(messages, (request["tools"] as? JsonArray)?.map { it.jsonObject.getValue("function").jsonObject }.orEmpty())
    val finishReason = if (reply.toolCalls.isEmpty()) "stop" else "tool_calls"
    /**
     * Usage counts whitespace-separated words, not tokens from the model's tokenizer as OpenAI
     * does.
     */
    val promptTokens = messages.sumOf { words(textOf(it["content"])) }
    val completionTokens = words(reply.text.orEmpty()) + reply.toolCalls.sumOf { words(it.arguments) }
    val usage = buildJsonObject {
        put("prompt_tokens", promptTokens)
        put("completion_tokens", completionTokens)
        put("total_tokens", promptTokens + completionTokens)
    }
    /**
     * A request with no model is still answered, while the OpenAI API rejects it with 400.
     */
    val model = request.string("model") ?: "stub"
    if ((request["stream"] as? JsonPrimitive)?.contentOrNull != "true") {
        // The whole reply has no id or created field, both of which OpenAI always includes.
        return exchange.sendJson(200, buildJsonObject {
            put("object", "chat.completion")
            put("model", model)
            putJsonArray("choices") {
                add(buildJsonObject {
                    put("index", 0)
                    putJsonObject("message") {
                        put("role", "assistant")
                        put("content", reply.text)
                        if (reply.toolCalls.isNotEmpty()) put("tool_calls", JsonArray(reply.toolCalls.mapIndexed { i, call -> toolCallJson(i, call, call.arguments) }))
                    }
                    put("finish_reason", finishReason)
                })
            }
            put("usage", usage)
        })
    }
    exchange.responseHeaders.add("Content-Type", "text/event-stream")
    exchange.sendResponseHeaders(200, 0)
    val out = exchange.responseBody
    fun send(data: String) = out.write("data: $data\n\n".toByteArray()).also { out.flush() }
    /**
     * Chunks carry no id, created or object field, and no delta ever sets the role, unlike
     * OpenAI's stream, whose first delta holds role assistant.
     */
    fun sendChunk(delta: JsonObject, finish: String? = null) = send(buildJsonObject {
        put("model", model)
        putJsonArray("choices") {
            add(buildJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finish) })
        }
    }.toString())
    // The text word by word, and each call's arguments in two fragments, the first with its id and name.
    Regex("\\S+\\s*").findAll(reply.text.orEmpty()).forEach { sendChunk(buildJsonObject { put("content", it.value) }) }
    reply.toolCalls.forEachIndexed { i, call ->
        val half = call.arguments.length / 2
        sendChunk(buildJsonObject { put("tool_calls", buildJsonArray { add(toolCallJson(i, call, call.arguments.take(half))) }) })
        sendChunk(buildJsonObject {
            put("tool_calls", buildJsonArray {
                add(buildJsonObject { put("index", i); putJsonObject("function") { put("arguments", call.arguments.drop(half)) } })
            })
        })
    }
    sendChunk(JsonObject(emptyMap()), finishReason)
    /**
     * This usage chunk is sent on every stream, while OpenAI sends it only when
     * stream_options.include_usage is true.
     */
    send(buildJsonObject { put("model", model); put("choices", JsonArray(emptyList())); put("usage", usage) }.toString())
    send("[DONE]")
}

private fun reply(messages: List<JsonObject>, tools: List<JsonObject>): Reply {
    val last = messages.last()
    if (last.string("role") == "tool") {
        val names = messages.flatMap { (it["tool_calls"] as? JsonArray).orEmpty() }
            .associate { it.jsonObject.string("id") to it.jsonObject.getValue("function").jsonObject.string("name") }
        val results = messages.takeLastWhile { it.string("role") == "tool" }
            .joinToString(", and ") { "${names[it.string("tool_call_id")]} returned ${textOf(it["content"])}" }
        return Reply("The tool $results.", emptyList())
    }
    val text = textOf(last["content"])
    val tool = tools.firstOrNull { tool -> last.string("role") == "user" && Regex("\\b${Regex.escape(tool.string("name")!!)}\\b").containsMatchIn(text) }
    if (tool != null) return Reply(null, listOf(ToolCall("call_${messages.size}", tool.string("name")!!, arguments(tool, text))))
    val images = (last["content"] as? JsonArray)?.count { it.jsonObject.string("type") == "image_url" } ?: 0
    return Reply("You said: $text ($images image${if (images == 1) "" else "s"})", emptyList())
}

private fun arguments(tool: JsonObject, text: String): String {
    val numbers = Regex("-?\\d+(\\.\\d+)?").findAll(text).map { it.value }.iterator()
    val properties = (tool["parameters"] as? JsonObject)?.get("properties") as? JsonObject
    return buildJsonObject {
        properties?.forEach { (name, schema) ->
            when (schema.jsonObject.string("type")) {
                "number", "integer" -> if (numbers.hasNext()) put(name, numbers.next().toBigDecimal())
                "string" -> put(name, text)
            }
        }
    }.toString()
}

private fun toolCallJson(index: Int, call: ToolCall, arguments: String) = buildJsonObject {
    put("index", index)
    put("id", call.id)
    put("type", "function")
    putJsonObject("function") { put("name", call.name); put("arguments", arguments) }
}

private fun textOf(content: JsonElement?): String = when (content) {
    is JsonArray -> content.mapNotNull { it.jsonObject.string("text") }.joinToString(" ")
    is JsonPrimitive -> content.contentOrNull.orEmpty()
    else -> ""
}

private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

private fun error(message: String) = buildJsonObject {
    putJsonObject("error") { put("message", message); put("type", "invalid_request_error") }
}

private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

private fun HttpExchange.sendJson(status: Int, body: JsonObject) {
    val bytes = body.toString().toByteArray()
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}
