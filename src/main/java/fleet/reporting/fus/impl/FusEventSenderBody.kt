/*
 * Runs a caller-supplied body while child coroutines load bundled metadata and run fusJob, all
 * inside one supervisor scope. The send end of an event channel goes to WithFusSessionBlock and
 * the receive end to fusJob, and both also share the serialized-event flow and the metadata
 * deferred.
 */
package fleet.reporting.fus.impl

import fleet.dock.api.DockPaths
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.fus.FusApiKind
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.tracing.spannedScope
import fleet.util.async.catching
import fleet.util.async.useAll
import fleet.util.channels.channels
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

suspend fun fusEventSenderBody(
  dockPaths: DockPaths,
  fusKind: FusApiKind,
  version: String,
  fusStateFlow: MutableStateFlow<Boolean>,
  httpClientApi: HttpClientApi,
  regionUrlMapper: suspend (String) -> String,
  validationRuleProducer: CustomRuleProducer?,
  anonymizedMachineIdGenerator: (String, String) -> String,
  body: suspend CoroutineScope.(FusApi) -> Unit,
) {
  // A failing child does not cancel its siblings, and the function returns only after every child
  // finishes.
  supervisorScope {
    val (send, receive) = channels<EventData>(Int.MAX_VALUE)
    // The first argument is replay, so new subscribers get the latest 1000 values; with
    // DROP_OLDEST, emitting never suspends and a 1001st value evicts the oldest.
    val fusEventsSerialized = MutableSharedFlow<String>(1000, 0, BufferOverflow.DROP_OLDEST)
    // Throws IllegalArgumentException before any child starts if no caches path is configured.
    val cachesDirectory: Path = requireNotNull(dockPaths.getPath(DockPathKeys.cachesPath))
    val fusMetadataStringDeferred = async {
      val bundledMetadata = withContext(Dispatchers.IO) {
        spannedScope("bundledMetadata") {
          val resource = "/BundledMetadata_${fusKind.metadataSuffix}.json"
          // A missing resource or read error is logged, and the empty-groups JSON is used instead,
          // so the deferred still completes.
          catching {
            FusEventSender::class.java.getResourceAsStream(resource)!!.use { it.readBytes().decodeToString() }
          }.onFailure { e ->
            FusEventSender.logger.error(e) { "Can't load bundled metadata from $resource" }
          }.getOrDefault("{\"groups\":[]}")
        }
      }
      // Pairs the loaded text with a state flow that starts with that same text.
      bundledMetadata to MutableStateFlow(bundledMetadata)
    }
    val fusJob: Job = launch {
      fusJob(version, fusKind, cachesDirectory, fusStateFlow, httpClientApi, regionUrlMapper, fusMetadataStringDeferred,
             validationRuleProducer, receive, fusEventsSerialized, anonymizedMachineIdGenerator)
    }
    // The sender job goes first, then the metadata loader; both are closed once the body returns.
    useAll(fusJob, fusMetadataStringDeferred) {
      WithFusSessionBlock(fusKind, send, fusStateFlow, fusEventsSerialized, version, fusMetadataStringDeferred, body, fusJob)(this)
    }
  }
}
