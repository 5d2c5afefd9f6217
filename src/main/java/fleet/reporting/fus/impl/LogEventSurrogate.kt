package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.lion4.LogEventSystemData
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A LogEvent as it is stored, one JSON line each, and sent. */
@Serializable
data class LogEventSurrogate(
  val recorder: FusRecorder,
  val product: String,
  val user: Map<String, String>,
  val internal: Boolean,
  val time: Long,
  val build: String,
  val session: String,
  val group: LogEventGroup,
  val bucket: Int,
  val event: LogEventActionSurrogate,
  val system: LogEventSystemData,
  val fields: JsonObject,
)

/** count is how many equal events in a row this one stands for. */
@Serializable
data class LogEventActionSurrogate(val id: String, val data: JsonObject, var count: Int = 1) {
  fun increment() {
    count++
  }
}

fun createSurrogate(event: LogEvent): LogEventSurrogate =
  LogEventSurrogate(recorder = event.recorder, product = event.product, user = event.user, internal = event.internal,
                    time = event.time, build = event.build, session = event.sessionId, group = event.group,
                    bucket = event.bucket, event = LogEventActionSurrogate(event.event.id, toJsonObject(event.event.data)),
                    system = event.system, fields = toJsonObject(event.fields))

private fun toJsonObject(map: Map<*, *>): JsonObject = JsonObject(map.entries.associate { it.key.toString() to toJson(it.value) })

private fun toJson(value: Any?): JsonElement = when (value) {
  null -> JsonNull
  is Boolean -> JsonPrimitive(value)
  is Number -> JsonPrimitive(value)
  is Map<*, *> -> toJsonObject(value)
  is Iterable<*> -> JsonArray(value.map(::toJson))
  else -> JsonPrimitive(value.toString())
}

object LogEventMergeStrategy {
  /** Equal events of the same group merge into one with a count; a state group's events never do. */
  fun shouldMerge(last: LogEventSurrogate, next: LogEventSurrogate): Boolean =
    !last.group.isState && last.group == next.group && last.event.id == next.event.id && last.event.data == next.event.data
}

/** A stored line is already the JSON of one request element. */
internal fun requestLine(line: String): String = line.trim()

fun createLenientJson(): Json = Json {
  ignoreUnknownKeys = true
  isLenient = true
}
