/*
 * Passes a stream error event's throwable to the given error setter.
 */
package xyz.galdania.compose.ai.usechat

internal suspend fun reportStreamError(
    setError: (Throwable) -> Unit,
    event: StreamEvent,
) {
    // Callers must pass a StreamEvent.Error, since any other event throws ClassCastException here.
    setError((event as StreamEvent.Error).error)
}
