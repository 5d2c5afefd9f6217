/*
 * Builds a FusApiImpl from the event channel, the enabled-state flow and the serialized event
 * flow, and starts a deferred in the receiver scope that supplies the metadata state flow.
 */
package fleet.reporting.fus.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

internal fun CoroutineScope.createFusApi(send: SendChannel<EventData>,
                                         fusStateFlow: MutableStateFlow<Boolean>,
                                         fusEventsSerialized: MutableSharedFlow<String>,
                                         version: String,
                                         fusMetadataStringDeferred: Deferred<Pair<String, MutableStateFlow<String>>>,
): FusApiImpl {
  // The serialized event flow is passed as a read-only view, so FusApiImpl can collect from it but
  // cannot emit into it.
  return FusApiImpl(
    send,
    fusStateFlow,
    fusEventsSerialized.asSharedFlow(),
    // the metadata state flow becomes available once the deferred metadata resolves
    async {
      // This async block runs as a child of the receiver scope, so cancelling that scope also
      // cancels the pending metadata wait.
      fusMetadataStringDeferred.awaitFusStateFlow()
    },
    version
  )
}
