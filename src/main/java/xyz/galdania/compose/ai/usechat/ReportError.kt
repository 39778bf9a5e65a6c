/*
 * Passes a caught exception to the error setter unchanged.
 */
package xyz.galdania.compose.ai.usechat

fun reportError(setError: (Throwable?) -> Unit, e: Exception) {
    setError(e)
}
