/*
 * Tests the chat stream in two layers. OpenAIChatProvider.parseStreamLine turns server-sent lines
 * into StreamEvents, and handleStreamEvent folds those events into the last assistant message
 * through boxes and callbacks that the test owns. The second test feeds events in order and checks
 * the built message, then what Done and Error report.
 */
package xyz.galdania.compose.ai.usechat

import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import xyz.galdania.compose.hooks.MutableRef

class StreamTest {
    /**
     * Only parseStreamLine is called on this provider.
     */
    private val provider = OpenAIChatProvider("http://localhost", "key", "model")

    @Test
    fun `parses stream lines into events`() {
        assertEquals(StreamEvent.Delta("Hi"), provider.parseStreamLine("""data: {"choices":[{"delta":{"content":"Hi"}}]}"""))
        // A chunk with both reasoning and a tool-call fragment gives Multi, reasoning first, and
        // the call keeps its stream index 1.
        assertEquals(
            StreamEvent.Multi(listOf(StreamEvent.ReasoningDelta("hmm"), StreamEvent.ToolCallDelta(1, "c1", "add", "{\"a\""))),
            provider.parseStreamLine(
                """data: {"choices":[{"delta":{"reasoning_content":"hmm","tool_calls":[{"index":1,"id":"c1","function":{"name":"add","arguments":"{\"a\""}}]}}]}""",
            ),
        )
        // An empty delta that carries a finish reason and usage still yields a Delta, with empty
        // text, stop, and 3 + 4 = 7 tokens.
        assertEquals(
            StreamEvent.Delta("", "stop", ChatUsage(3, 4, 7)),
            provider.parseStreamLine("""data: {"choices":[{"delta":{},"finish_reason":"stop"}],"usage":{"prompt_tokens":3,"completion_tokens":4,"total_tokens":7}}"""),
        )
        assertEquals(StreamEvent.Done, provider.parseStreamLine("data: [DONE]"))
        // A comment line and a delta holding only a role both give null.
        assertNull(provider.parseStreamLine(": keep-alive"))
        assertNull(provider.parseStreamLine("""data: {"choices":[{"delta":{"role":"assistant"}}]}"""))
        val error = provider.parseStreamLine("""data: {"error":{"message":"overloaded"}}""") as StreamEvent.Error
        assertEquals("overloaded", error.error.message)
    }

    @Test
    fun `handleStreamEvent builds the message from deltas, then reports Done and Error`() = runBlocking {
        var finished: AssistantMessage? = null
        var reported: Throwable? = null
        // The handler reads the model and callbacks through this ref, and model m1 reappears in
        // the built message.
        val options = MutableRef(
            ChatOptions("http://localhost", "key", "m1", onFinish = { message, _, _ -> finished = message }, onError = { reported = it }),
        )
        // Ends with an empty assistant message, which the handler replaces rather than appends to,
        // as the size check below shows.
        var messages: ImmutableList<ChatMessage> = persistentListOf(UserMessage(listOf(TextPart("hi"))), AssistantMessage())
        var error: Throwable? = null
        // Mutable boxes carry the text, reasoning, finish reason and usage from one call to the
        // next.
        val content = Ref.ObjectRef<String>().apply { element = "" }
        val reasoning = Ref.ObjectRef<String>().apply { element = "" }
        val finishReason = Ref.ObjectRef<FinishReason?>()
        val usage = Ref.ObjectRef<ChatUsage?>()
        val current = MutableRef<AssistantMessage?>(AssistantMessage())
        // Tool-call fragments collect per stream index, and LinkedHashMap keeps the calls in
        // first-seen order.
        val builders = LinkedHashMap<Int, ToolCallBuilder>()
        suspend fun handle(event: StreamEvent) = handleStreamEvent(
            event, content, options, finishReason, usage, current, reasoning, builders,
            { messages }, { messages = it }, { error = it },
        )
        handle(StreamEvent.ReasoningDelta("think"))
        handle(StreamEvent.Delta("Hel"))
        handle(StreamEvent.Delta("lo"))
        handle(StreamEvent.ToolCallDelta(0, "c1", "add", "{\"a\":"))
        // A fragment with no id and an empty name continues index 0: the arguments join into
        // {"a":1}, while id c1 and name add stay.
        handle(StreamEvent.ToolCallDelta(0, null, "", "1}"))
        // "tool_calls" maps to FinishReason.TOOL_CALLS, and the usage is stored on the message.
        handle(StreamEvent.Delta("", "tool_calls", ChatUsage(1, 2, 3)))
        val expected = AssistantMessage(
            listOf(ReasoningPart("think"), TextPart("Hello"), ToolCallPart("c1", "add", "{\"a\":1}")),
            "m1",
            ChatUsage(1, 2, 3),
            FinishReason.TOOL_CALLS,
        )
        assertEquals(expected, messages.last())
        assertEquals(2, messages.size)
        // Done passes the finished message to onFinish.
        handle(StreamEvent.Done)
        assertEquals(expected, finished)
        val failure = IOException("lost")
        // Error reaches both the error setter and onError, as the same instance.
        handle(StreamEvent.Error(failure))
        assertSame(failure, error)
        assertSame(failure, reported)
    }
}
