/*
 * Launches suspend work on the IO dispatcher in the composition's scope and keeps the latest Job
 * in a ref, so it can be cancelled by hand.
 */
package xyz.galdania.compose.hooks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Returns a function that starts a suspend block off the main thread in the composition's scope,
 * and a function that cancels the block started last. Leaving the composition cancels it too.
 */
@Composable
public fun useCancelableAsync(): Pair<(suspend CoroutineScope.() -> Unit) -> Unit, () -> Unit> {
  val scope = rememberCoroutineScope()
  val jobRef = useRef<Job?>(null)
  // remember returns the same pair across recompositions. Only the most recently started job is
  // kept in jobRef for cancel to reach.
  return remember {
    Pair(
      { block: suspend CoroutineScope.() -> Unit -> jobRef.current = scope.launch(Dispatchers.IO, block = block) },
      { jobRef.current?.cancel() },
    )
  }
}
