/*
 * Models message content as a closed set of parts: plain text, or an image URL with a detail
 * level.
 */
package xyz.galdania.compose.ai.usechat

/**
 * OpenAI Content Part
 *
 * OpenAI 消息内容部分（用于多模态消息）
 */
public sealed class OpenAIContentPart {
  public data class Text(
    public val text: String,
  ) : OpenAIContentPart()

  /**
   * Nothing here checks the detail string, so any value passes through unchanged.
   */
  public data class ImageUrl(
    public val url: String,
    public val detail: String = "auto",
  ) : OpenAIContentPart()
}
