/*
 * Folds one streaming event into accumulators owned by the caller (answer text, reasoning text,
 * tool-call builders keyed by index, last finish reason and usage), so that state carries across
 * calls for one stream. Delta, ReasoningDelta and ToolCallDelta each rebuild the assistant message
 * from all accumulators, store the copy in currentAssistantMessageRef, then replace the last list
 * entry on the Main dispatcher. Done passes the stored message to onFinish, and Error sets the
 * error state before calling onError. Options are read through optionsRef on each event, so
 * callbacks and the model always come from the latest configuration.
 */
package xyz.galdania.compose.ai.usechat

import kotlin.jvm.internal.Ref
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.galdania.compose.hooks.MutableRef

/**
 * 处理单个流事件。
 *
 * ## 累积式消息更新
 * - 使用 [optionsRef] 而非闭包值，回调与 model 参数读取的是最新的配置
 * - 消息更新基于当前消息的 copy，仅更新本次变化的字段
 */
suspend fun handleStreamEvent(
    event: StreamEvent,
    accumulatedContent: Ref.ObjectRef<String>,
    optionsRef: xyz.galdania.compose.hooks.Ref<ChatOptions>,
    lastFinishReason: Ref.ObjectRef<FinishReason?>,
    lastUsage: Ref.ObjectRef<ChatUsage?>,
    currentAssistantMessageRef: MutableRef<AssistantMessage?>,
    accumulatedReasoning: Ref.ObjectRef<String>,
    toolCallBuilders: LinkedHashMap<Int, ToolCallBuilder>,
    getMessages: () -> ImmutableList<ChatMessage>,
    setMessages: (ImmutableList<ChatMessage>) -> Unit,
    setError: (Throwable?) -> Unit,
) {
    when (event) {
        is StreamEvent.Delta -> {
            // The text is always appended, but onStream fires only for non-empty chunks, so a
            // chunk that carries only a finish reason or usage does not notify.
            accumulatedContent.element += event.content
            if (event.content.isNotEmpty()) {
                optionsRef.current.onStream?.invoke(event.content)
            }
            // A null field keeps the earlier value, so a reason or usage sent in an earlier chunk
            // survives later chunks that omit it.
            event.finishReason?.let {
                lastFinishReason.element = FinishReason.fromString(it)
            }
            event.usage?.let { lastUsage.element = it }
            // 累积式更新: 基于当前消息的 copy，合并新字段
            val currentMsg = currentAssistantMessageRef.current
            // Content parts are rebuilt from all accumulators, not appended, so chunks "He" then
            // "llo" yield "Hello". With no current message, nothing is published, but the
            // accumulators still grow.
            currentMsg?.copy(
                content = currentContentParts(
                    accumulatedContent = accumulatedContent,
                    toolCallBuilders = toolCallBuilders,
                    accumulatedReasoning = accumulatedReasoning,
                ),
                model = optionsRef.current.effectiveModel,
                usage = lastUsage.element,
                finishReason = lastFinishReason.element,
            )?.also { newMsg ->
                currentAssistantMessageRef.current = newMsg
                // The ref is updated before switching threads, so the next event copies from the
                // newest message.
                withContext(Dispatchers.Main) { updateLastMessage(getMessages, newMsg, setMessages) }
            }
        }

        is StreamEvent.ReasoningDelta -> {
            // Reasoning text never triggers onStream.
            accumulatedReasoning.element += event.text
            val currentMsg = currentAssistantMessageRef.current
            currentMsg?.copy(
                content = currentContentParts(
                    accumulatedContent = accumulatedContent,
                    toolCallBuilders = toolCallBuilders,
                    accumulatedReasoning = accumulatedReasoning,
                ),
                model = optionsRef.current.effectiveModel,
                usage = lastUsage.element,
                finishReason = lastFinishReason.element,
            )?.also { newMsg ->
                currentAssistantMessageRef.current = newMsg
                withContext(Dispatchers.Main) { updateLastMessage(getMessages, newMsg, setMessages) }
            }
        }

        is StreamEvent.ToolCallDelta -> {
            // Fragments with the same index merge into one call, and the LinkedHashMap keeps calls
            // in first-seen order.
            val builder = toolCallBuilders.getOrPut(event.index) { ToolCallBuilder() }
            // Blank ids and names are ignored so later fragments cannot erase earlier values.
            // Argument pieces are appended raw, so "{\"a\"" then ":1}" gives "{\"a\":1}".
            event.toolCallId?.takeIf { it.isNotBlank() }?.let { builder.toolCallId = it }
            event.toolName?.takeIf { it.isNotBlank() }?.let { builder.toolName = it }
            event.argumentsDelta?.takeIf { it.isNotEmpty() }?.let { builder.args.append(it) }
            // ToolCall delta——更新消息以反映新的内容然后 UI 知晓
            val currentMsg = currentAssistantMessageRef.current
            currentMsg?.copy(
                content = currentContentParts(
                    accumulatedContent = accumulatedContent,
                    toolCallBuilders = toolCallBuilders,
                    accumulatedReasoning = accumulatedReasoning,
                ),
                model = optionsRef.current.effectiveModel,
                usage = lastUsage.element,
                finishReason = lastFinishReason.element,
            )?.also { newMsg ->
                currentAssistantMessageRef.current = newMsg
                withContext(Dispatchers.Main) { updateLastMessage(getMessages, newMsg, setMessages) }
            }
        }

        is StreamEvent.Done -> {
            // 外部 onFinish 回调: 使用当前已更新的消息
            currentAssistantMessageRef.current?.let { currentMsg ->
                optionsRef.current.onFinish?.invoke(
                    currentMsg,
                    lastUsage.element,
                    lastFinishReason.element,
                )
            }
        }

        is StreamEvent.Error -> {
            // The error state is set on Main, and onError then runs on the caller's context.
            withContext(Dispatchers.Main) { reportStreamError(setError, event) }
            optionsRef.current.onError?.invoke(event.error)
        }

        is StreamEvent.Multi -> {}
    }
}
