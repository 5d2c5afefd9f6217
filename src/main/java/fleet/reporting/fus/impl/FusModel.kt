package fleet.reporting.fus.impl

import fleet.reporting.fus.api.FusEvent
import fleet.util.AtomicRef
import fleet.util.logging.KLoggers
import java.util.concurrent.ConcurrentHashMap

object FusEventSender {
  val logger = KLoggers.logger(FusEventSender::class)
}

/** One logged event as it travels from the FusApi to the sender; data values are FusValues. */
data class EventData(
  val event: FusEvent,
  val data: Map<String, Any>,
  val ids: Map<String, String>,
  val systemTimeMillis: Long,
  val systemEventId: Long,
)

sealed interface FusRequest {
  data class Log(val eventData: EventData) : FusRequest
  data object Send : FusRequest
  data object CleanUpOldFiles : FusRequest
  data object Exit : FusRequest
}

enum class AllowedState { Allowed, Disallowed, Unknown }

/** Event counts of the current hour (lastPeriod, in hours since the epoch). */
class EventStats {
  val lastPeriod = AtomicRef(0L)
  val globalCount = AtomicRef(0)
  val countPerGroup = ConcurrentHashMap<String, AtomicRef<Int>>()
}

/** The client fields of every event: the OS letter and the dates the ids were created. */
data class FusClientData(val OS: Char, val registration_dates: Map<String, String>) {
  val osKey: String get() = OS.toString()
  val creationDates: Map<String, String> get() = registration_dates
}
