/*
 * Clears the loading state by passing false to the setter.
 */
package xyz.galdania.compose.ai.usechat

fun stopLoading(setIsLoading: (Boolean) -> Unit) {
    setIsLoading(false)
}
