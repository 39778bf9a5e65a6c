/*
 * Tool binds a JSON Schema to a serializer and a suspend action; run decodes the model's argument
 * text and calls the action. ToolChoice supplies the request's tool_choice value.
 */
package xyz.galdania.compose.ai.useagent

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Argument keys the serializer does not declare are skipped instead of failing the decode.
 */
private val argumentsJson = Json { ignoreUnknownKeys = true }

/**
 * 模型可调用的工具。
 *
 * @property name 工具名称
 * @property description 工具描述
 * @property parameters 参数的 JSON Schema
 * @property arguments 参数的反序列化器
 * @property execute 执行工具，返回结果
 */
class Tool<T>(
    val name: String,
    val description: String,
    val parameters: JsonObject,
    private val arguments: KSerializer<T>,
    private val execute: suspend (T) -> JsonElement,
) {
    /** 解码模型给出的 JSON 参数并执行工具 */
    suspend fun run(argumentsJsonText: String): JsonElement =
        execute(argumentsJson.decodeFromString(arguments, argumentsJsonText.ifBlank { "{}" }))
}

/**
 * 工具选择策略。
 */
enum class ToolChoice(val value: String) {
    /** 由模型决定是否调用工具 */
    Auto("auto"),
}
