package xyz.galdania.compose.hooks

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

/**
 * Object wrapping the ref and controls of a timestamp timer.
 *
 * @property ref The ref of the timestamp timer.
 * @property pause A function which pauses the timer.
 * @property resume A function which resumes the timer.
 * @property isActive Boolean flag indicating if the timer is active.
 */
@Stable
public data class TimestampRefHolder(
  val ref: Ref<Long>,
  val pause: () -> Unit,
  val resume: () -> Unit,
  val isActive: State<Boolean>,
)
