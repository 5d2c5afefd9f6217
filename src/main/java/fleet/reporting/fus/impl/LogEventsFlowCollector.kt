/*
 * Each FusRequest is run through a new LogEventsRequestProcessor, which gets the request plus
 * every constructor value except logExceptionsAsErrors. A failure captured by catching is only
 * logged, so emit returns normally. The flows, config and file writer are shared by all
 * processors, while each request gets its own instance.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import fleet.util.async.catching
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow

class LogEventsFlowCollector(
  private val loggingAllowedState: StateFlow<AllowedState>,
  private val eventStats: EventStats,
  private val fusConfig: StateFlow<EventLogConfigVersions?>,
  private val fusParams: FusParams,
  private val machineIdFlow: Flow<String>,
  private val broadcastSerializedEvents: MutableSharedFlow<String>,
  private val metadataStorage: CompositeMetadataStorage<EventLogBuild>,
  private val localSalt: ByteArray,
  private val fusFileWriter: FusFileWriter,
  private val httpClient: HttpClient,
  private val regionUrlMapper: suspend (String) -> String,
  private val logExceptionsAsErrors: Boolean
) : FlowCollector<FusRequest> {
  override suspend fun emit(request: FusRequest) {
    val result = catching {
      LogEventsRequestProcessor(
        request,
        loggingAllowedState,
        eventStats,
        fusConfig,
        fusParams,
        machineIdFlow,
        broadcastSerializedEvents,
        metadataStorage,
        localSalt,
        fusFileWriter,
        httpClient,
        regionUrlMapper
      )()
    }
    // The level is error when logExceptionsAsErrors is true and info otherwise, and the request is
    // included in the message.
    result.exceptionOrNull()?.let {
      if (logExceptionsAsErrors) FusEventSender.logger.error(it) { "Error during processing request $request" }
      else FusEventSender.logger.info(it) { "Error during processing request $request" }
    }
  }
}
