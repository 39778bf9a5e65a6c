package xyz.galdania.compose.hooks

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

/**
 * Object wrapping the state and controls of a timestamp timer.
 *
 * @property state The state of the timestamp timer.
 * @property pause A function which pauses the timer.
 * @property resume A function which resumes the timer.
 * @property isActive Boolean flag indicating if the timer is active.
 */
@Stable
public data class TimestampHolder(
  val state: State<Long>,
  val pause: () -> Unit,
  val resume: () -> Unit,
  val isActive: State<Boolean>,
)
