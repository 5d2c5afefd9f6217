package fleet.reporting.fus.api

import fleet.dock.connectors.fus.FusValue
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

data class FusGroup(val id: String, val version: String, val isState: Boolean = false)

data class FusEvent(val group: FusGroup, val eventId: String)

/** What the body of withFus reports through. */
interface FusApi {
  val version: String

  /** Whether the user allows reporting. */
  val enabled: StateFlow<Boolean>

  /** The serialized events as they are recorded; the last 1000 are replayed. */
  val serializedEvents: SharedFlow<String>

  /** The metadata text in use; suspends until it is loaded. */
  suspend fun metadata(): StateFlow<String>

  fun log(event: FusEvent, data: Map<String, FusValue> = emptyMap(), ids: Map<String, String> = emptyMap())
}
