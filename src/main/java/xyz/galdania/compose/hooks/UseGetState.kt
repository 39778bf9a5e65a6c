/*
 * Keeps one mutable state and returns it with a setter and a getter that both close over that same
 * state.
 */
package xyz.galdania.compose.hooks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import arrow.core.Either

/**
 * Remembered state with a setter and a getter of its latest value.
 *
 * The setter takes either the new value (left) or a function of the current value (right). The
 * getter reads the state directly, so a callback created once still sees the latest value.
 */
@Composable
public fun <T> _useGetState(initial: T): Triple<State<T>, (Either<T, (T) -> T>) -> Unit, () -> T> =
  remember {
    val state = mutableStateOf(initial)
    Triple(
      state,
      { next: Either<T, (T) -> T> -> state.value = next.fold({ it }, { it(state.value) }) },
      { state.value },
    )
  }
