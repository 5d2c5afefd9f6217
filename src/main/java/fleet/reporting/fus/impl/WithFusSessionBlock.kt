/*
 * Runs one FUS session: it builds a FusApi over the event channel and flows, runs the caller's
 * body with that API, then closes the channel and waits up to a second for fusJob. The channel is
 * closed whether the body returns or throws.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi
import fleet.tracing.spannedScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class WithFusSessionBlock(
  private val fusKind: FusApiKind,
  private val send: SendChannel<EventData>,
  private val fusStateFlow: MutableStateFlow<Boolean>,
  private val fusEventsSerialized: MutableSharedFlow<String>,
  private val version: String,
  private val fusMetadataStringDeferred: Deferred<Pair<String, MutableStateFlow<String>>>,
  private val body: suspend CoroutineScope.(FusApi) -> Unit,
  private val fusJob: Job
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Setup and body each get their own tracing span, both tagged with the FUS kind.
    val fusApi = spannedScope("FusApiImpl($fusKind)") {
      scope.createFusApi(
        send,
        fusStateFlow,
        fusEventsSerialized,
        version,
        fusMetadataStringDeferred
      )
    }
    // The event channel is closed once the body finishes, carrying its failure if any
    var cause: Throwable? = null
    try {
      spannedScope("withFusBody($fusKind)") {
        runInFusContext(fusKind, fusApi, body)
      }
    }
    catch (ex: Throwable) {
      cause = ex
      // Rethrowing skips the join wait below, so a failed body surfaces right after the channel
      // closes.
      throw ex
    }
    finally {
      send.close(cause)
    }
    val timeoutMillis = 1000L
    // joined is Unit when fusJob completes within 1000 ms, and null when the timeout fires first.
    val joined = withTimeoutOrNull(timeoutMillis) {
      fusJob.join()
    }
    if (joined == null) {
      FusEventSender.logger.error { "FUS job ($fusKind) failed to join in ${timeoutMillis}ms, cancelling it forcefully" }
    }
  }
}
