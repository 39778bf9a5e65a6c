package xyz.galdania.compose.ai.usechat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Function calling 定义
 *
 * 用于描述OpenAI支持的函数调用的结构。
 *
 * @property name 函数名称
 * @property description 函数描述
 * @property parameters 函数参数
 */
@Serializable
data class OpenAIFunctionDefinition(
  val name: String,
  val description: String,
  val parameters: JsonObject
)
