/*
 * Runs the request–tool–request cycle against a ChatClient and mutates the caller's message list
 * in place, so that list is the shared state the caller observes. Each step gets one reply, either
 * whole from chat or incrementally from streamReply, which appends a placeholder and replaces it
 * as events arrive. It then runs the requested tools through runTool and appends one ToolMessage
 * per result. Callbacks fire in this order: stream updates, then onStepFinish, then onToolResult
 * once per result.
 */
package xyz.galdania.compose.ai.useagent

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive
import xyz.galdania.compose.ai.usechat.AssistantMessage
import xyz.galdania.compose.ai.usechat.ChatClient
import xyz.galdania.compose.ai.usechat.ChatMessage
import xyz.galdania.compose.ai.usechat.ChatResponseResult
import xyz.galdania.compose.ai.usechat.ChatUsage
import xyz.galdania.compose.ai.usechat.FinishReason
import xyz.galdania.compose.ai.usechat.StreamEvent
import xyz.galdania.compose.ai.usechat.ToolCallBuilder
import xyz.galdania.compose.ai.usechat.ToolCallPart
import xyz.galdania.compose.ai.usechat.ToolMessage
import xyz.galdania.compose.ai.usechat.ToolResultPart
import xyz.galdania.compose.ai.usechat.handleStreamEvent
import xyz.galdania.compose.hooks.MutableRef

/**
 * Agent 循环：发送消息与工具 Schema，把回复追加到 [messages]，执行回复请求的工具调用并追加结果，
 * 直到回复不含工具调用或已得到 [maxSteps] 条回复。
 *
 * @param onStepFinish 每条回复之后
 * @param onStreamUpdate 流式回复的每次更新之后
 * @param onToolResult 每条工具消息追加之后，按调用顺序
 */
suspend fun runAgentLoop(
    client: ChatClient,
    messages: MutableList<ChatMessage>,
    tools: List<Tool<*>>,
    maxSteps: Int,
    parallelToolCalls: Boolean,
    stream: Boolean,
    model: String,
    onStepFinish: suspend (ChatResponseResult.Success) -> Unit,
    onStreamUpdate: suspend () -> Unit,
    onToolResult: suspend (ToolMessage) -> Unit,
) {
    // repeat(0) sends no request at all. If the last allowed reply still requests tools, those
    // tools run and their results are appended, but no further reply is requested. For example,
    // with maxSteps 10, "add 2 and 40" takes two replies: one calling add, then one answering.
    repeat(maxSteps) {
        val result = if (stream) {
            streamReply(client, messages, tools, model, onStreamUpdate)
        } else {
            // Only the whole-reply branch appends the message here, because streamReply has
            // already put its own message in the list.
            when (val reply = client.chat(messages, tools, model)) {
                is ChatResponseResult.Success -> reply.also { messages.add(it.message) }
                is ChatResponseResult.Failure -> throw reply.error
            }
        }
        onStepFinish(result)
        val toolCalls = result.message.toolCalls
        if (toolCalls.isEmpty()) return
        val results = if (parallelToolCalls) {
            // Inside coroutineScope, awaitAll returns results in the order of toolCalls even when
            // the calls finish in a different order. An exception escaping one call cancels the
            // others and leaves this scope.
            coroutineScope { toolCalls.map { async { runTool(tools, it) } }.awaitAll() }
        } else {
            toolCalls.map { runTool(tools, it) }
        }
        // Results are appended one message each, in call order, and onToolResult sees each message
        // only after it is in the list.
        for (part in results) {
            val toolMessage = ToolMessage(listOf(part))
            messages.add(toolMessage)
            onToolResult(toolMessage)
        }
    }
}

/**
 * Appends an empty assistant message at once and replaces it as the stream's events arrive.
 */
private suspend fun streamReply(
    client: ChatClient,
    messages: MutableList<ChatMessage>,
    tools: List<Tool<*>>,
    model: String,
    onStreamUpdate: suspend () -> Unit,
): ChatResponseResult.Success {
    // These accumulators and builders are passed to handleStreamEvent, which fills them as
    // fragments arrive.
    val content = Ref.ObjectRef<String>().apply { element = "" }
    val reasoning = Ref.ObjectRef<String>().apply { element = "" }
    val finishReason = Ref.ObjectRef<FinishReason?>()
    val usage = Ref.ObjectRef<ChatUsage?>()
    val toolCallBuilders = LinkedHashMap<Int, ToolCallBuilder>()
    val current = MutableRef<AssistantMessage?>(AssistantMessage(model = model))
    val optionsRef = MutableRef(client.options)
    // The snapshot is taken before the placeholder is appended, so the empty assistant message is
    // not part of the request.
    val request = messages.toList()
    // The placeholder is in the list and onStreamUpdate has fired before the first byte arrives,
    // so observers see a pending reply at once.
    messages.add(current.current!!)
    onStreamUpdate()
    var error: Throwable? = null
    client.streamChat(request, tools, model).collect { event ->
        for (single in if (event is StreamEvent.Multi) event.events else listOf(event)) {
            handleStreamEvent(
                single, content, optionsRef, finishReason, usage, current, reasoning, toolCallBuilders,
                getMessages = { messages.toImmutableList() },
                setMessages = { messages[messages.lastIndex] = it.last() },
                setError = { error = it },
            )
            // An error recorded by handleStreamEvent is thrown from inside collect, which stops
            // the flow and leaves runAgentLoop with that error.
            error?.let { throw it }
        }
        // This fires once per received line, after all of that line's events have been handled,
        // rather than once per event.
        onStreamUpdate()
    }
    // Whatever message handleStreamEvent left in current when the stream ended becomes the step's
    // reply.
    return ChatResponseResult.Success(current.current!!, usage.element, finishReason.element)
}

/**
 * Runs one tool call; an unknown tool or one that throws gives an error result.
 */
private suspend fun runTool(tools: List<Tool<*>>, call: ToolCallPart): ToolResultPart {
    // The first tool whose name matches exactly is used. Otherwise the result is an error part
    // whose text names the unknown tool, so the model can see it on the next request.
    val tool = tools.find { it.name == call.toolName }
        ?: return ToolResultPart(call.toolCallId, call.toolName, JsonPrimitive("Unknown tool: ${call.toolName}"), isError = true)
    return try {
        ToolResultPart(call.toolCallId, call.toolName, tool.run(call.arguments))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other exception, including a failure to decode the arguments in Tool.run, becomes an
        // error result. Its text is the exception's message, or the exception's toString when the
        // message is null.
        ToolResultPart(call.toolCallId, call.toolName, JsonPrimitive(e.message ?: e.toString()), isError = true)
    }
}
