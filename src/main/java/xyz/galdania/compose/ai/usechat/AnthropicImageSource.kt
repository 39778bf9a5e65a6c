/*
 * Holds an image as either inline base64 data with its media type or a URL; each companion factory
 * fills only its matching fields and leaves the rest empty.
 */
package xyz.galdania.compose.ai.usechat

/**
 * 图片来源定义
 */
data class AnthropicImageSource(
  val type: String,      // "base64" or "url"
  val mediaType: String = "",
  val data: String = "",
  val url: String = ""
) {
  companion object {
    fun fromBase64(base64: String, mediaType: String) = AnthropicImageSource("base64", mediaType, base64)
    fun fromUrl(url: String) = AnthropicImageSource(type = "url", url = url)
  }
}
