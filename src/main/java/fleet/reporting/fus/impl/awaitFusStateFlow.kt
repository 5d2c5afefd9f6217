/*
 * Awaits the metadata pair and returns its state flow as read-only, ignoring the string.
 */
package fleet.reporting.fus.impl

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal suspend fun Deferred<Pair<String, MutableStateFlow<String>>>.awaitFusStateFlow() =
  await().second.asStateFlow()
