/*
 * Runs a chat agent as a Compose hook: it holds the message list, a loading flag and the last
 * error as state, and hands back a holder with functions that send, replace, append and stop.
 * Sending clears the error, sets loading, opens a new ChatClient, adds the user message and runs
 * runAgentLoop with a shared mutable list. Each loop callback publishes a snapshot of that list on
 * the Main dispatcher and fires the matching option callback. Options are always read through a
 * latest-value ref, so the closures remembered at first composition see values applied on later
 * recompositions.
 */
package xyz.galdania.compose.ai.useagent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import arrow.core.left
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.galdania.compose.ai.usechat.ChatClient
import xyz.galdania.compose.ai.usechat.ChatMessage
import xyz.galdania.compose.ai.usechat.UserContentPart
import xyz.galdania.compose.ai.usechat.userMessage
import xyz.galdania.compose.hooks._useGetState
import xyz.galdania.compose.hooks.useCancelableAsync
import xyz.galdania.compose.hooks.useLatestRef
import xyz.galdania.compose.hooks.useRef
import xyz.galdania.compose.hooks.useUnmount

/**
 * useAgent 是一个带自动工具调用循环的 Agent Hook。
 *
 * 1. 将消息和工具 Schema 发送给 AI
 * 2. 如果 AI 请求工具调用，自动执行并继续循环
 * 3. 重复执行直到 AI 返回普通响应或达到最大步数
 *
 * @param optionsOf Agent 配置
 * @return Agent 状态和行为
 *
 * ## Evolving Data 机制
 *
 * useAgent 维护一个累积的消息列表，
 * 每轮 agentic loop 的工具结果会追加进去，后续轮次能看到前序轮次的工具执行结果。
 */
@Composable
fun useAgent(optionsOf: AgentOptions.() -> Unit = {}): AgentHolder {
    // 配置对象只创建一次，每次重组都重新应用 optionsOf
    val stableOptions = remember {
        AgentOptions.optionOf(optionsOf)
    }.apply(optionsOf)

    // The remembered lambdas below are created once, so they read options only through this ref.
    val optionsRef = useLatestRef(stableOptions)

    // This is recomputed only when the initialMessages reference changes, not on every
    // recomposition.
    val stableInitialMessages = remember(stableOptions.initialMessages) {
        stableOptions.initialMessages.toImmutableList()
    }
    // Remembered closures and the coroutine call getMessages instead of reading messagesState,
    // which they captured at first composition.
    val (messagesState, setMessagesRaw, getMessages) = _useGetState(stableInitialMessages)
    val (isLoadingState, setIsLoadingRaw) = _useGetState(false)
    val (errorState, setErrorRaw) = _useGetState<Throwable?>(null)

    // Holds the current run's client so that both unmount and the next send can close it.
    val clientRef = useRef<ChatClient?>(null)
    val (asyncRun, cancelAsync) = useCancelableAsync()

    useUnmount {
        clientRef.current?.close()
    }

    // The raw setters take an Either, and plain values are passed as Left.
    val setMessages = { msgs: ImmutableList<ChatMessage> -> setMessagesRaw(msgs.left()) }
    val setIsLoading = { loading: Boolean -> setIsLoadingRaw(loading.left()) }
    val setError = { error: Throwable? -> setErrorRaw(error.left()) }
    val setMessagesFn = remember {
        { messages: List<ChatMessage> -> setMessages(messages.toImmutableList()) }
    }
    // Copies the current list and adds one item, so three messages become four; the state list
    // itself is never mutated.
    val appendMessage = remember {
        { message: ChatMessage ->
            val current = getMessages().toMutableList()
            current.add(message)
            setMessages(current.toImmutableList())
        }
    }

    // Loading is cleared here directly because, once the job is cancelled, the withContext call in
    // the send coroutine's finally block throws before it can reset the flag.
    val stop = remember {
        {
            cancelAsync()
            setIsLoading(false)
        }
    }

    val sendFn = remember {
        sendFn@{ content: List<UserContentPart> ->
            if (content.isEmpty()) return@sendFn
            setError(null)
            setIsLoading(true)
            asyncRun {
                val chatOptions = optionsRef.current.toChatOptions()

                // 关闭之前的 client 并创建新的
                clientRef.current?.close()
                val client = ChatClient(chatOptions).also { clientRef.current = it }

                try {
                    // 1. 创建可变列表用于维护 Evolving Data
                    val allMessages = getMessages().toMutableList()

                    // 2. 添加用户消息
                    allMessages.add(userMessage(content))

                    // 3. 更新 UI
                    withContext(Dispatchers.Main) {
                        // The user message is published before the loop starts, so the UI shows it
                        // while the reply is pending.
                        setMessages(allMessages.toImmutableList())
                    }

                    // 4. 读取工具定义和循环配置
                    val tools = optionsRef.current.tools
                    // These values are read once per send, so option changes during a run apply
                    // only to the next send.
                    val maxSteps = optionsRef.current.maxSteps
                    val parallelToolCalls = optionsRef.current.parallelToolCalls
                    val streamEnabled = optionsRef.current.stream
                    val model = optionsRef.current.effectiveModel

                    // 5. 运行 Agent 循环
                    runAgentLoop(
                        client,
                        allMessages,
                        tools,
                        maxSteps,
                        parallelToolCalls,
                        streamEnabled,
                        model,
                        { result ->
                            // 每轮 LLM 回复后触发 onToolCall 回调（只调用 hook 回调，不添加消息）
                            for (toolCall in result.message.toolCalls) {
                                optionsRef.current.onToolCall?.invoke(toolCall)
                            }
                            withContext(Dispatchers.Main) {
                                setMessages(allMessages.toImmutableList())
                            }
                            // 没有工具调用时本轮即为最终回复
                            if (result.message.toolCalls.isEmpty()) {
                                // onFinish fires only for a reply with no tool calls; a reply with
                                // two tool calls fires onToolCall twice and skips onFinish.
                                optionsRef.current.onFinish?.invoke(
                                    result.message,
                                    result.usage,
                                    result.finishReason,
                                )
                            }
                        },
                        {
                            // 流式更新时通知 UI 刷新
                            withContext(Dispatchers.Main) {
                                // Each streaming update republishes the whole list as it stands.
                                setMessages(allMessages.toImmutableList())
                            }
                        },
                        { toolMsg ->
                            // 通知 UI 刷新
                            withContext(Dispatchers.Main) {
                                setMessages(allMessages.toImmutableList())
                            }
                            // 触发工具结果回调
                            val firstResult = toolMsg.content.firstOrNull()
                            // Only the first content entry is reported: a tool message with two
                            // results calls onToolResult once, and empty content calls it not at
                            // all.
                            if (firstResult != null) {
                                optionsRef.current.onToolResult?.invoke(
                                    firstResult.toolCallId,
                                    firstResult.toolName,
                                    firstResult.result,
                                    firstResult.isError,
                                )
                            }
                        },
                    )
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        setError(e)
                    }
                    optionsRef.current.onError?.invoke(e)
                } finally {
                    // The client is closed whether the loop ends normally or throws; clientRef
                    // still points to it, so unmount may close it again.
                    client.close()
                    withContext(Dispatchers.Main) {
                        setIsLoading(false)
                    }
                }
            }
        }
    }

    // The holder is built once, so later recompositions return the same object with the first
    // composition's states and functions.
    return remember {
        AgentHolder(
            messagesState,
            isLoadingState,
            errorState,
            sendFn,
            setMessagesFn,
            appendMessage,
            stop,
        )
    }
}

/**
 * useAgent 的别名
 */
@Composable
fun rememberAgent(optionsOf: AgentOptions.() -> Unit = {}): AgentHolder = useAgent(optionsOf)
