/*
 * Exception carrying a message and type; the message also becomes the exception's own message.
 */
package xyz.galdania.compose.ai.usechat

class AnthropicException(
  val errorMessage: String,
  val errorType: String,
) : Exception(errorMessage)
