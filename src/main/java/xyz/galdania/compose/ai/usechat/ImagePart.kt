package xyz.galdania.compose.ai.usechat

import androidx.compose.runtime.Immutable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Image content for AI from [data].
 * Can be base64 or url.
 *
 * @property data base64 data or url
 * @property mimeType mime type
 * @property isUrl whether [data] is a url
 */
@SerialName("image")
@Serializable
@Immutable
public data class ImagePart(
    val data: String,
    val mimeType: String = "image/jpeg",
    val isUrl: Boolean = false,
) : UserContentPart {
    public companion object {
        /**
         * isUrl stays false, so data is read as base64 content of the given type.
         */
        public fun fromBase64(base64: String, mimeType: String = "image/jpeg"): ImagePart =
            ImagePart(base64, mimeType)

        /**
         * Leaves mimeType empty and sets isUrl, so data holds the url itself, not base64 content.
         */
        public fun fromUrl(url: String): ImagePart =
            ImagePart(url, "", true)
    }
}
