/*
 * Carries out one FusRequest. A Log request builds an event, broadcasts its JSON to listeners, and
 * then, unless the bucket is disabled, anonymizes, validates and appends it to local files. Send
 * uploads stored files to the configured endpoint, and CleanUpOldFiles removes old files. Config
 * and allowed state are read from their StateFlows at the moment each branch runs.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.jetbrains.fus.reporting.anonymization.EventLogAnonymizer
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import com.jetbrains.fus.reporting.model.lion4.FusReport
import fleet.preferences.isFusInternalMode
import fleet.util.DoOnce
import fleet.util.async.firstNotNull
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json

internal class LogEventsRequestProcessor(
  private val request: FusRequest,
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
) {

  suspend operator fun invoke() {
    when (request) {
      is FusRequest.Log -> {
        // Local logging goes ahead for any state other than Disallowed, while Send at 123 needs
        // exactly Allowed, so a state in between allows writing files but not uploading them.
        if (loggingAllowedState.value == AllowedState.Disallowed) {
          return
        }
        // When maybeEvent returns null, nothing is broadcast or written.
        val event = maybeEvent(
          stats = eventStats,
          fusConfig = fusConfig.value,
          fusParams = fusParams,
          machineId = firstNotNull(machineIdFlow),
          eventData = request.eventData
        ) ?: return
        val surrogate = createSurrogate(event)
        val rawEvent = Json.Default.encodeToString(LogEventSurrogate.serializer(), surrogate)
        // The broadcast happens before the bucket check, so listeners receive events even from a
        // disabled bucket.
        broadcastSerializedEvents.emit(rawEvent)

        if (fusConfig.value?.isDisabledBucket(fusParams.bucket) == true) {
          // Not collected bucket, return early
          return
        }

        val report = FusReport(events = listOf(event))
        val anonymized = EventLogAnonymizer(metadataStorage, localSalt).anonymize(report)
        // Validation may return null, and in that case nothing is written.
        val validated = SensitiveDataValidator(metadataStorage).validateReport(anonymized)
        // The difference is reported only in internal mode, guarded by DoOnce under the "FUS
        // Validation" key.
        if (isFusInternalMode() && validated != anonymized) {
          DoOnce.doOnce("FUS Validation") {
            FusEventSender.logger.warn { "FUS report was modified by validation: $anonymized -> $validated" }
          }
        }
        if (validated != null) {
          // The file write blocks, so it runs on the IO dispatcher, and cancellation interrupts
          // the thread.
          runInterruptible(Dispatchers.IO) {
            WriteEventsAsJsonLines(fusFileWriter, validated)()
          }
        }
      }
      FusRequest.Send -> {
        if (loggingAllowedState.value != AllowedState.Allowed) {
          return
        }
        // With no config loaded, nothing is sent.
        fusConfig.value?.let { fusConfigValue ->
          if (fusConfigValue.isDisabledBucket(fusParams.bucket)) {
            // Not collected bucket, return early
            return
          }
          // The endpoint goes in as a lambda, so the region mapping runs only when sendToFus calls
          // it, and nothing is sent when sendEndpoint is null.
          fusConfigValue.sendEndpoint?.let { sendEndpoint ->
            sendToFus(
              httpClient = httpClient,
              sendEndpoint = { regionUrlMapper(sendEndpoint) },
              fusFileWriter = fusFileWriter
            )
          }
        }
      }
      FusRequest.CleanUpOldFiles -> runInterruptible(Dispatchers.IO) {
        fusFileWriter.cleanUpOldFiles()
      }
      // error throws IllegalStateException if an Exit request reaches here.
      FusRequest.Exit -> error("unreachable")
    }
  }
}
