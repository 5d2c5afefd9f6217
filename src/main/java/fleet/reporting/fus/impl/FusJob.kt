/*
 * Runs one FUS reporting session for a product kind inside a traced scope. It builds a config
 * flow, a machine-id flow and a metadata flow. It seeds a validation storage from the current
 * metadata and keeps the storage reloaded in the background. The event channel then goes to
 * logEvents together with those flows. After logEvents returns, it writes the last event to the
 * cache files, uploads them when the config allows, and cancels the scope to stop the background
 * work.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.rules.utils.ValidationSimpleRuleFactory
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import fleet.dock.connectors.fus.FusApiKind
import fleet.net.HttpClientApi
import fleet.preferences.isFleetDistributionMode
import fleet.preferences.isFleetUnpublishedBuild
import fleet.tracing.spannedScope
import fleet.util.async.view
import java.nio.file.Path
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
suspend fun fusJob(
  productVersion: String,
  fusKind: FusApiKind,
  cachesDirectory: Path,
  fusStateFlow: MutableStateFlow<Boolean>,
  httpClientApi: HttpClientApi,
  regionUrlProvider: suspend (String) -> String,
  metadataPairDeferred: Deferred<Pair<String, MutableStateFlow<String>>>,
  customRuleProducer: CustomRuleProducer?,
  eventReceiveChannel: ReceiveChannel<EventData>,
  eventBusWriteFlow: MutableSharedFlow<String>,
  machineIdGenerator: (machineId: String, salt: String) -> String,
) {

  val fusParams = fusParams(productVersion, fusKind)
  val fusFileWriter = FusFileWriter(cachesDirectory)
  spannedScope("FUS($fusKind)") {

    val allowedStateFlow = fusStateFlow.view(LoggingAllowedStateMapper)
    val requester = httpClientApi.httpClient()
    // Unpublished builds and builds outside distribution mode count as internal; only a published
    // build in distribution mode does not.
    val isInternalBuild: Boolean = isFleetUnpublishedBuild() || !isFleetDistributionMode()
    val configFlow: StateFlow<EventLogConfigVersions?> =
      fusConfigFlow(
        httpClient = requester,
        regionUrlMapper = regionUrlProvider,
        fusKind = fusKind,
        fleetVersion = productVersion,
        isInternal = isInternalBuild,
      )
    // mapLatest drops an unfinished machine-id computation when a newer config arrives. Sharing
    // starts eagerly with null until the first id exists, and logEvents is given only non-null
    // ids.
    val machineIdFlow = configFlow.filterNotNull().mapLatest(MachineIdFromConfig(machineIdGenerator, fusKind))
      .stateIn(this, SharingStarted.Eagerly, null)
    // Fetch metadata
    val (initialMetadata, metadataStringFlow) = metadataPairDeferred.await()
    val metadataFlow = fusMetadataFlow(
      httpClient = requester,
      regionUrlMapper = regionUrlProvider,
      config = configFlow,
      product = fusKind.productCode,
      broadcastSerializedMetadata = metadataStringFlow,
      fallbackMetadata = initialMetadata,
    )

    // The storage is seeded with whatever metadata the flow holds at this moment, and the
    // coroutine launched below applies later emissions. Without a custom rule producer, util rules
    // fall back to the rejecting producer.
    val storage =
      metadataFlow.value.let { metadata ->
        CompositeMetadataStorage(
          metadata,
          createBuildFromString = { EventLogBuild.fromString(it) },
          utilRuleProducer = customRuleProducer?.let { FleetRuleProducer(it) }
                             ?: ValidationSimpleRuleFactory.REJECTING_UTIL_URL_PRODUCER,
          additionalGroups = hashSetOf("machine_id")
        )
      }

    launch {
      // map is used only for its side effect of reloading the storage, and collect() keeps it
      // running until the scope is cancelled.
      metadataFlow.map {
        storage.loadFromMetadata(metadata = it)
      }.collect()
    }

    logEvents(
      httpClient = requester,
      regionUrlMapper = regionUrlProvider,
      fusFileWriter = fusFileWriter,
      events = eventReceiveChannel.consumeAsFlow(),
      localSalt = getOrGenerateSaltFromPrefs(fusKind.recorderId),
      fusConfig = configFlow,
      fusParams = fusParams,
      machineIdFlow = machineIdFlow.filterNotNull(),
      metadataStorage = storage,
      loggingAllowedState = allowedStateFlow,
      broadcastSerializedEvents = eventBusWriteFlow,
      logExceptionsAsErrors = isInternalBuild)

    val bucket = fusParams.bucket

    // write the last event only when logging isn't disallowed and the bucket isn't disabled
    if (allowedStateFlow.value != AllowedState.Disallowed && configFlow.value?.isDisabledBucket(bucket) != true) {
      // A null config does not count as a disabled bucket here. So when no config has loaded yet,
      // the last event is still written, but the upload below is skipped.
      fusFileWriter.writeLastEvent()
    }

    val eventLogConfigVersions = configFlow.value
    // Uploading needs a loaded config, an enabled bucket and a send endpoint. The endpoint is
    // passed as a lambda, so the region mapping runs only when sendToFus asks for it.
    if (eventLogConfigVersions != null &&
        !eventLogConfigVersions.isDisabledBucket(bucket)
    ) {
      val sendEndpoint = eventLogConfigVersions.sendEndpoint
      if (sendEndpoint != null) {
        sendToFus(
          httpClient = requester,
          sendEndpoint = { regionUrlProvider(sendEndpoint) },
          fusFileWriter = fusFileWriter)
      }
    }
    // The eager machine-id sharing and the metadata collector never finish by themselves, so the
    // scope is cancelled to stop them once the upload step is done.
    cancel()
  }
}
