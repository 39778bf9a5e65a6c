/*
 * Serializable wrapper pairing a top-level type string with a nested AnthropicError.
 */
package xyz.galdania.compose.ai.usechat

import kotlinx.serialization.Serializable

@Serializable
data class AnthropicErrorResponse(
  val type: String,
  val error: AnthropicError,
)
