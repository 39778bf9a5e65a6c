package xyz.galdania.compose.hooks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable

/**
 * Object wrapping the state and controls of a timeout poll.
 *
 * @property isActive Boolean flag indicating if the timer is active.
 * @property pause A function which pauses the timer.
 * @property resume A function which resumes the timer.
 */
@Stable
public data class TimeoutPollHolder(
  val isActive: MutableState<Boolean>,
  val pause: () -> Unit,
  val resume: () -> Unit,
)
