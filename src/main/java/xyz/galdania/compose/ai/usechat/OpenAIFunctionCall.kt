package xyz.galdania.compose.ai.usechat

import kotlinx.serialization.Serializable

/**
 * Function calling 调用
 *
 * 用于描述 OpenAI 返回的函数调用指令，包含要调用的函数名称和参数。
 *
 * @property name 要调用的函数名称
 * @property arguments 函数调用的参数
 */
@Serializable
data class OpenAIFunctionCall(
  val name: String,
  val arguments: String
)
