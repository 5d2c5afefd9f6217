package fleet.tracing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs the block in a new coroutine scope named for tracing. */
suspend fun <T> spannedScope(name: String, block: suspend CoroutineScope.() -> T): T = coroutineScope(block)

/** Runs the block as a named tracing span. */
inline fun <T> span(name: String, block: () -> T): T = block()
