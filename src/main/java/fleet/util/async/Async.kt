package fleet.util.async

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Like runCatching, but cancellation is rethrown instead of captured. */
inline fun <T> catching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/** Runs the block, then cancels the jobs in the given order. */
inline fun <T> useAll(vararg jobs: Job, block: () -> T): T =
  try {
    block()
  }
  finally {
    jobs.forEach { it.cancel() }
  }

/** A read-only StateFlow whose value is the transform of this flow's current value. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
fun <T, R> StateFlow<T>.view(transform: (T) -> R): StateFlow<R> = object : StateFlow<R> {
  override val value: R get() = transform(this@view.value)
  override val replayCache: List<R> get() = listOf(value)
  override suspend fun collect(collector: FlowCollector<R>): Nothing {
    this@view.map(transform).distinctUntilChanged().collect(collector)
    awaitCancellation()
  }
}

suspend fun <T : Any> firstNotNull(flow: Flow<T?>): T = flow.filterNotNull().first()
