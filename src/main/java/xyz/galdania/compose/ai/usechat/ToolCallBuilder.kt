/*
 * ToolCallBuilder collects the id, name and argument text of one streamed call.
 * currentContentParts snapshots the accumulated reasoning, text and calls as assistant content.
 */
package xyz.galdania.compose.ai.usechat

import kotlin.jvm.internal.Ref

/**
 * 由流式片段累积的一次工具调用。
 */
class ToolCallBuilder {
    var toolCallId: String = ""
    var toolName: String = ""
    val args = StringBuilder()

    fun build(): ToolCallPart = ToolCallPart(toolCallId, toolName, args.toString())
}

/**
 * 由累积的推理、文本与工具调用构建助手消息的内容；空的推理与文本不计入。
 */
fun currentContentParts(
    accumulatedContent: Ref.ObjectRef<String>,
    toolCallBuilders: LinkedHashMap<Int, ToolCallBuilder>,
    accumulatedReasoning: Ref.ObjectRef<String>,
): List<AssistantContentPart> = buildList {
    if (accumulatedReasoning.element.isNotEmpty()) add(ReasoningPart(accumulatedReasoning.element))
    if (accumulatedContent.element.isNotEmpty()) add(TextPart(accumulatedContent.element))
    // Calls follow the insertion order of their stream indices, after any reasoning and text
    // parts.
    toolCallBuilders.values.forEach { add(it.build()) }
}
