/*
 * Keeps values across recompositions in refs: useRef creates one ref per call site, and
 * useLatestRef rewrites it on every composition. useUnmount reads that ref only at disposal, so
 * the function it runs is the one from the last composition, not the first.
 */
package xyz.galdania.compose.hooks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

/**
 * Returns a [MutableRef] created once with [initial] and kept across recompositions.
 */
@Composable
public fun <T> useRef(initial: T): MutableRef<T> = remember { MutableRef(initial) }

/**
 * Returns a [MutableRef] kept across recompositions whose value is set to the [value] of each
 * composition; a value set in between holds until the next one.
 */
@Composable
public fun <T> useLatestRef(value: T): MutableRef<T> = useRef(value).apply { current = value }

/**
 * Runs the latest [fn] once, when the calling composable leaves the composition.
 */
@Composable
public fun useUnmount(fn: () -> Unit) {
  val fnRef = useLatestRef(fn)
  // The Unit key means the effect starts once and is never restarted, so onDispose runs only when
  // the caller leaves the composition.
  DisposableEffect(Unit) {
    onDispose { fnRef.current() }
  }
}
