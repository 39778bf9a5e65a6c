/*
 * Drives useAgent through Molecule against a shared chat stub and, in one test, a one-off loopback
 * server with a canned reply. The tests check the message list, tool calls and their results, step
 * limits, error reporting and cancellation. Each test builds an agent with agent(), sends with
 * sendAndWait, then reads the holder's messages and error. The stub lives for the whole class,
 * while the coroutine scope is cancelled after each test, which ends the molecule and any send
 * still running.
 */
package xyz.galdania.compose.ai.useagent

import app.cash.molecule.RecompositionMode
import app.cash.molecule.launchMolecule
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xyz.galdania.compose.ai.usechat.AssistantMessage
import xyz.galdania.compose.ai.usechat.FinishReason
import xyz.galdania.compose.ai.usechat.TextPart
import xyz.galdania.compose.ai.usechat.ToolMessage
import xyz.galdania.compose.ai.usechat.UserMessage
import xyz.galdania.compose.stubs.startChatStub

class UseAgentTest {
    companion object {
        /**
         * Started once, when the companion initializes, shared by every test and stopped in
         * stopStub. The wrong-key test relies on this key being the accepted one.
         */
        private val stub = startChatStub(0, "test-key")
        private val stubUrl = "http://localhost:${stub.address.port}/v1"

        @JvmStatic
        @AfterAll
        fun stopStub() = stub.stop(0)
    }

    /**
     * The serialization plugin generates AddArguments.serializer(). Neither field has a default,
     * so the add call given only a in the error test ends as an error result.
     */
    @Serializable
    data class AddArguments(val a: Double, val b: Double)

    private val schema = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("a") { put("type", "number") }
            putJsonObject("b") { put("type", "number") }
        }
    }
    /**
     * Adds the values as Doubles, so 2 and 40 give JsonPrimitive(42.0), the value the first test
     * expects.
     */
    private val add = Tool("add", "Adds two numbers", schema, AddArguments.serializer()) { JsonPrimitive(it.a + it.b) }

    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @AfterEach
    fun cancel() = scope.cancel()

    /**
     * Immediate mode recomposes on every state change. .value takes the holder of the first
     * composition, whose states and actions the tests then use.
     */
    private fun agent(options: AgentOptions.() -> Unit): AgentHolder = scope.launchMolecule(RecompositionMode.Immediate) {
        useAgent {
            baseUrl = stubUrl
            apiKey = "test-key"
            model = "stub-model"
            options()
        }
    }.value

    private fun AgentHolder.sendAndWait(text: String) {
        send(listOf(TextPart(text)))
        // Polls every 10 ms. withTimeout fails the test if loading has not ended after 10 seconds.
        runBlocking { withTimeout(10_000) { while (isLoading.value) delay(10) } }
    }

    @Test
    fun `runs the tool the model asks for, then answers, with whole and streamed replies`() {
        for (streamed in listOf(false, true)) {
            val toolCalls = mutableListOf<String>()
            var finished: AssistantMessage? = null
            val agent = agent {
                stream = streamed
                tools = listOf(add)
                onToolCall = { toolCalls += it.arguments }
                onFinish = { message, _, _ -> finished = message }
            }
            agent.sendAndWait("Please use add to add 2 and 40.")
            val messages = agent.messages.value
            // The four messages are the user message, the assistant's request for add, the tool
            // result and the final answer.
            assertEquals(4, messages.size)
            assertEquals(listOf("""{"a":2,"b":40}"""), toolCalls)
            assertEquals(JsonPrimitive(42.0), (messages[2] as ToolMessage).content.single().result)
            val answer = messages[3] as AssistantMessage
            assertEquals(listOf(TextPart("The tool add returned 42.0.")), answer.content)
            assertEquals(FinishReason.STOP, answer.finishReason)
            // onFinish receives the very instance stored as the last message.
            assertSame(answer, finished)
            assertNull(agent.error.value)
        }
    }

    @Test
    fun `stops after maxSteps replies`() {
        var finished = false
        val agent = agent {
            tools = listOf(add)
            // One step allows one model reply. Its tool call still runs and leaves a ToolMessage,
            // but no answer follows and onFinish is not called.
            maxSteps = 1
            onFinish = { _, _, _ -> finished = true }
        }
        agent.sendAndWait("add 1 and 2")
        assertEquals(listOf(UserMessage::class, AssistantMessage::class, ToolMessage::class), agent.messages.value.map { it::class })
        assertFalse(finished)
    }

    @Test
    fun `an unknown tool and a tool that throws give error results`() {
        // A whole completion that asks for two tools: one name the agent lacks, and add with only
        // a.
        val reply = """{"choices":[{"message":{"role":"assistant","tool_calls":[""" +
            """{"id":"c1","type":"function","function":{"name":"missing","arguments":"{}"}},""" +
            """{"id":"c2","type":"function","function":{"name":"add","arguments":"{\"a\":1}"}}]},"finish_reason":"tool_calls"}]}"""
        val model = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A response length of 0 selects chunked encoding, so the body needs no declared
            // length, and use closes the exchange to end it.
            createContext("/") { exchange -> exchange.use { it.sendResponseHeaders(200, 0); it.responseBody.write(reply.toByteArray()) } }
            start()
        }
        val results = mutableListOf<Pair<String, Boolean>>()
        val agent = agent {
            // There is no /v1 here because the context at / answers whatever path the client adds.
            baseUrl = "http://localhost:${model.address.port}"
            stream = false
            tools = listOf(add)
            maxSteps = 1
            onToolResult = { _, name, _, isError -> results += name to isError }
        }
        agent.sendAndWait("go")
        model.stop(0)
        assertEquals(listOf("missing" to true, "add" to true), results)
        val unknown = (agent.messages.value[2] as ToolMessage).content.single()
        assertEquals(JsonPrimitive("Unknown tool: missing"), unknown.result)
    }

    @Test
    fun `an HTTP error sets the error state and calls onError`() {
        var reported: Throwable? = null
        val agent = agent {
            apiKey = "wrong-key"
            onError = { reported = it }
        }
        agent.sendAndWait("hello")
        val error = agent.error.value
        // The failure message prints the actual error if the type or text differs.
        assertTrue(error is IOException && error.message == "HTTP 401: Incorrect API key provided", "$error")
        assertSame(error, reported)
    }

    @Test
    fun `empty content sends nothing`() {
        val agent = agent { }
        // An empty part list is dropped at once: nothing loads and no user message is added.
        agent.send(emptyList())
        assertFalse(agent.isLoading.value)
        assertTrue(agent.messages.value.isEmpty())
    }

    @Test
    fun `stop cancels the running send`() {
        val started = CompletableDeferred<Unit>()
        val cancelled = CompletableDeferred<Unit>()
        // Signals when it starts, then waits 60 s. The catch records the cancellation and rethrows
        // it, so the coroutine still ends as cancelled.
        val slow = Tool("wait", "Waits", schema, AddArguments.serializer()) {
            started.complete(Unit)
            try {
                delay(60_000)
            } catch (e: CancellationException) {
                cancelled.complete(Unit)
                throw e
            }
            JsonPrimitive(0)
        }
        val agent = agent { tools = listOf(slow) }
        agent.send(listOf(TextPart("wait 1 2")))
        // stop is called only once the tool is running, so the cancellation reaches the tool
        // itself.
        runBlocking { withTimeout(10_000) { started.await() } }
        agent.stop()
        assertFalse(agent.isLoading.value)
        // Confirms that the running tool was cancelled, beyond loading being cleared.
        runBlocking { withTimeout(10_000) { cancelled.await() } }
    }
}
