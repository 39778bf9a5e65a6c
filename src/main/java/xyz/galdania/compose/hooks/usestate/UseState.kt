/*
 * Keeps one remembered state and one remembered setter, so the setter keeps its identity across
 * recompositions while the value is read fresh on each one.
 */
package xyz.galdania.compose.hooks.usestate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Remembered state that destructures to its current value and a setter.
 */
@Composable
public fun <T> useStateImpl(initial: T): Pair<T, (T) -> Unit> {
  val state = remember { mutableStateOf(initial) }
  val setState = remember { { value: T -> state.value = value } }
  return Pair(state.value, setState)
}
