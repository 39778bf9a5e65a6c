package xyz.galdania.compose.hooks

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

/**
 * Object wrapping the state and controls of a timeout function.
 *
 * @property isPending Boolean flag indicating whether the timeout is still pending.
 * @property start Starts the timeout.
 * @property stop Cancel the effect of `start`
 */
@Stable
public data class TimeoutFnHolder(
  val isPending: State<Boolean>,
  val start: () -> Unit,
  val stop: () -> Unit,
)
