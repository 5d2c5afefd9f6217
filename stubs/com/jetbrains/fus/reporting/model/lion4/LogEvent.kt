// Stand-in for the outside reporting library's event model: only the members this project calls.
package com.jetbrains.fus.reporting.model.lion4

import kotlinx.serialization.Serializable

@Serializable
data class FusRecorder(val id: String, val version: Int)

@Serializable
data class LogEventGroup(val id: String, val version: String, val isState: Boolean)

data class LogEventAction(val id: String, val data: MutableMap<String, Any>)

@Serializable
data class LogEventSystemData(val eventId: String)

data class LogEvent(
  val recorder: FusRecorder,
  val product: String,
  val user: Map<String, String>,
  val internal: Boolean,
  val time: Long,
  val build: String,
  val sessionId: String,
  val group: LogEventGroup,
  val bucket: Int,
  val event: LogEventAction,
  val system: LogEventSystemData,
  val fields: Map<String, Any>,
)

data class FusReport(val events: List<LogEvent>)
