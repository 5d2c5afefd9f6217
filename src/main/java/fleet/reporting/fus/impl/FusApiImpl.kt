/*
 * Two FusApi implementations. FusApiImpl stamps each logged event with wall-clock time and a
 * per-instance sequence number, then hands it to a send channel that something else consumes. It
 * exposes the opt-in state, the recorded-event stream and the awaited metadata it was given.
 * NoOpFusApi reports nothing, says it is disabled and offers empty-groups metadata.
 */
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusValue
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.FusEvent
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class FusApiImpl(
  private val send: SendChannel<EventData>,
  fusStateFlow: MutableStateFlow<Boolean>,
  override val serializedEvents: SharedFlow<String>,
  private val metadata: Deferred<StateFlow<String>>,
  override val version: String,
) : FusApi {
  /**
   * Numbers this instance's events from 1 upward; incrementAndGet keeps the ids distinct when log
   * is called from several threads.
   */
  private val systemEventIds = AtomicLong()
  override val enabled: StateFlow<Boolean> = fusStateFlow.asStateFlow()

  override suspend fun metadata(): StateFlow<String> = metadata.await()

  /** Queues the event for the sender; after the session has ended it is dropped. */
  override fun log(event: FusEvent, data: Map<String, FusValue>, ids: Map<String, String>) {
    // trySend does not suspend, so log can be called from non-suspending code; its result is not
    // checked.
    send.trySend(EventData(event, data, ids, System.currentTimeMillis(), systemEventIds.incrementAndGet()))
  }
}

/** Handed to the body when reporting is not allowed: records and sends nothing. */
object NoOpFusApi : FusApi {
  override val version: String = ""
  override val enabled: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
  override val serializedEvents: SharedFlow<String> = MutableSharedFlow<String>().asSharedFlow()

  override suspend fun metadata(): StateFlow<String> = MutableStateFlow("""{"groups":[]}""").asStateFlow()

  override fun log(event: FusEvent, data: Map<String, FusValue>, ids: Map<String, String>) {}
}
