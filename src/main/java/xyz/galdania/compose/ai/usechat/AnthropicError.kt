/*
 * Serializable pair of an error's type string and its message text.
 */
package xyz.galdania.compose.ai.usechat

import kotlinx.serialization.Serializable

@Serializable
data class AnthropicError(
  val type: String,
  val message: String,
)
