/*
 * Drives usage-statistics reporting: it checks the coroutine context for reporting permission,
 * then either runs the real sender or gives the body a no-op API. Incoming events are merged with
 * periodic send and cleanup ticks and handled by one collector, which limits volume through hourly
 * counters in a shared EventStats. Remote config and metadata are polled into StateFlows that the
 * sender reads. Sending reads prepared files, splits their lines into batches capped by count and
 * length, gzips each batch as JSON and posts it, then deletes the file or keeps it depending on
 * the outcome.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import com.jetbrains.fus.reporting.model.lion4.LogEvent
import com.jetbrains.fus.reporting.model.lion4.LogEventAction
import com.jetbrains.fus.reporting.model.lion4.LogEventGroup
import com.jetbrains.fus.reporting.model.lion4.LogEventSystemData
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusValue
import fleet.dock.connectors.fus.reportingEnabled
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.FusEventSender.logger
import fleet.reporting.shared.config.TracingConfigProperties
import fleet.tracing.spannedScope
import fleet.util.DoOnce
import fleet.util.addAndGet
import fleet.util.async.catching
import fleet.util.incrementAndGet
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.time.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The hourly counting window for maybeEvent: 60 * 60,000 = 3,600,000 ms.
 */
private const val PERIOD_MS = 60 * 60_000L
private const val DEFAULT_GLOBAL_THRESHOLD = 24_000
private const val DEFAULT_GROUP_THRESHOLD = 12_000
private const val MAX_EVENTS_SENT = 500
/**
 * Compared against string lengths in characters, both for single lines and for the running total
 * of a batch.
 */
private const val MAX_SENT_SIZE_BYTES = 1_000_000

/**
 * Built on first access and shared afterwards.
 */
internal val lenientJson: Json by lazy {
  createLenientJson()
}

fun saltFromConfig(it: EventLogConfigVersions): String {
  // Falls back to an empty string when the options map is absent or the value is not a String.
  return it.options?.get("id_salt") as? String ?: ""
}

suspend fun withFus(
  httpClientApi: HttpClientApi,
  regionUrlMapper: suspend (String) -> String,
  dockPaths: DockPaths,
  version: String,
  fusStateFlow: MutableStateFlow<Boolean>,
  fusKind: FusApiKind,
  validationRuleProducer: CustomRuleProducer?,
  anonymizedMachineIdGenerator: (String, String) -> String,
  body: suspend CoroutineScope.(FusApi) -> Unit,
): Unit = spannedScope("withFus") {
  // The reportingEnabled element must come from an enclosing scope; a missing element is logged
  // with a fresh Throwable to capture the caller's stack.
  val isReportingAllowed = coroutineContext[reportingEnabled]

  if (isReportingAllowed == null) {
    logger.error(Throwable(), "Reporting is disabled. withFus() must be run within withReportingRestrictions()")
  }
  // A null element fails this test too, so a missing permission takes the no-op path.
  if (isReportingAllowed?.value == true) {
    // supervisorScope keeps a failing child from cancelling its siblings or the body.
    supervisorScope {
      fusEventSenderBody(dockPaths,
                   fusKind,
                   version,
                   fusStateFlow,
                   httpClientApi, regionUrlMapper,
                   validationRuleProducer,
                   anonymizedMachineIdGenerator,
                   body)
    }
  }
  else
    withContext(DockContextElement(fusKind.contextKey, NoOpFusApi)) {
      body(NoOpFusApi)
    }
}

internal suspend fun logEvents(
  httpClient: HttpClient,
  regionUrlMapper: suspend (String) -> String,
  fusFileWriter: FusFileWriter,
  events: Flow<EventData>,
  localSalt: ByteArray,
  fusConfig: StateFlow<EventLogConfigVersions?>,
  fusParams: FusParams,
  machineIdFlow: Flow<String>,
  metadataStorage: CompositeMetadataStorage<EventLogBuild>,
  loggingAllowedState: StateFlow<AllowedState>,
  broadcastSerializedEvents: MutableSharedFlow<String>,
  logExceptionsAsErrors: Boolean,
) {
  val stats = EventStats()
  // Exit is emitted after the event flow completes, and takeWhile then ends the merge, which
  // cancels the two endless tick flows. Send ticks start after one minute and repeat every minute,
  // while cleanup ticks fire at once and then daily.
  val fusRequestsFlow = listOf(events.map<EventData, FusRequest> { FusRequest.Log(it) }.onCompletion {
                                 emit(FusRequest.Exit)
                               },
                               interval(Duration.ofMinutes(1), Duration.ofMinutes(1)).transform { SendEventCollector(this).emit(it) },
                               interval(repeatEvery = Duration.ofDays(1)).transform { CleanUpEventCollector(this).emit(it) })
  merge(*fusRequestsFlow.toTypedArray())
    .takeWhile { it != FusRequest.Exit }
    .collect(
      LogEventsFlowCollector(
                        loggingAllowedState,
                        stats,
                        fusConfig,
                        fusParams,
                        machineIdFlow,
                        broadcastSerializedEvents,
                        metadataStorage,
                        localSalt,
                        fusFileWriter,
                        httpClient,
                        regionUrlMapper,
                        logExceptionsAsErrors))
}

fun CoroutineScope.fusConfigFlow(
  httpClient: HttpClient,
  regionUrlMapper: suspend (String) -> String,
  fusKind: FusApiKind,
  fleetVersion: String,
  isInternal: Boolean,
): StateFlow<EventLogConfigVersions?> {
  // The first poll runs after 5 seconds, then every 10 minutes. distinctUntilChanged refetches
  // config only when the resolved URL changes, and the state stays null until the first config
  // arrives.
  return interval(Duration.ofSeconds(5), Duration.ofMinutes(10))
    .mapNotNull { fusUrlFromInstant(it, regionUrlMapper, isInternal, fusKind, httpClient) }
    .distinctUntilChanged()
    .mapNotNull { url -> fusConfigFromUrl(url, fusKind, fleetVersion) }
    .stateIn(this, SharingStarted.Eagerly, null)
}

fun CoroutineScope.fusMetadataFlow(
  httpClient: HttpClient,
  regionUrlMapper: suspend (String) -> String,
  config: StateFlow<EventLogConfigVersions?>,
  product: String,
  broadcastSerializedMetadata: MutableStateFlow<String>,
  fallbackMetadata: String,
): StateFlow<EventGroupRemoteDescriptors?> {
  // In testing mode the state keeps the parsed fallback. Otherwise metadata is refetched on each
  // new config and every 10 minutes, and it is broadcast and reparsed only when its text changes.
  return (if (TracingConfigProperties.fusTestingMode) emptyFlow()
  else {
    config
      .filterNotNull()
      .combine(interval(repeatEvery = Duration.ofMinutes(10), after = null)) { cfg, _ -> cfg }
      .mapNotNull { fusMetadataText(it, product, regionUrlMapper, httpClient) }
      .distinctUntilChanged()
      .onEach { broadcastSerializedMetadata.value = it }
      .mapNotNull(::metadataFromText)
  })
    .stateIn(this, SharingStarted.Eagerly, metadataFromText(fallbackMetadata))
}

/**
 * Returns the event to log, a marker event exactly when a threshold is reached, or null once past
 * a threshold.
 */
internal fun maybeEvent(
  stats: EventStats,
  fusConfig: EventLogConfigVersions?,
  fusParams: FusParams,
  machineId: String,
  eventData: EventData,
): LogEvent? {
  // Integer division gives the index of the current hour since the epoch.
  val currentPeriod = System.currentTimeMillis() / PERIOD_MS
  // compareAndSet with the same expected and new value is only an equality test; when lastPeriod
  // differs from the current hour, the counters reset and lastPeriod moves to it.
  if (!stats.lastPeriod.compareAndSet(currentPeriod, currentPeriod)) {
    stats.lastPeriod.set(currentPeriod)
    stats.globalCount.set(0)
    stats.countPerGroup.clear()
  }
  val count = stats.globalCount.incrementAndGet()
  // Counters are kept per group id and reset with the hourly window.
  val groupCount = stats.countPerGroup.computeIfAbsent(eventData.event.group.id, NewGroupCounter()).addAndGet(1)

  // Thresholds come from string options; a missing or non-numeric value uses the default.
  val (groupThreshold, globalThreshold) = fusConfig?.options?.let {
    val pgt = it["groupDataThreshold"] as? String
    val gt = it["dataThreshold"] as? String
    (pgt?.toIntOrNull() ?: DEFAULT_GROUP_THRESHOLD) to (gt?.toIntOrNull() ?: DEFAULT_GLOBAL_THRESHOLD)
  } ?: (DEFAULT_GROUP_THRESHOLD to DEFAULT_GLOBAL_THRESHOLD)

  // if we are below thresholds, then just return an event object for that input
  if (count < globalThreshold && groupCount < groupThreshold) {
    return createLogEvent(fusParams, machineId, eventData)
  }

  // if we reached a threshold then
  if (count == globalThreshold || groupCount == groupThreshold) {
    logger.info("Too many events reported, dropping FUS reporting")
    // we tracked the event that notified about too many requests
    val event = createLogEvent(fusParams, machineId, eventData)
    // but modify it
    return event.copy(event = event.event.copy(id = "validation.too_many_events"))
  }

  // if we are above threshold
  return null
}

fun createLogEvent(
  fusParams: FusParams,
  machineId: String,
  eventData: EventData,
): LogEvent {
  val event = eventData.event
  // Every data value must be a FusValue, or the cast throws; values that unpack to null are
  // dropped from the event data below.
  val data = eventData.data.mapValues { (_, it) -> (it as FusValue).unpack() }

  return LogEvent(recorder = fusParams.recorder,
                  product = fusParams.product,
                  user = eventData.ids + (FusParams.DeviceIdField to fusParams.deviceId) + (FusParams.MachineIdField to machineId),
                  internal = fusParams.isInternal,
                  time = eventData.systemTimeMillis,
                  build = fusParams.build,
                  sessionId = fusParams.sessionId,
                  group = LogEventGroup(id = event.group.id, version = event.group.version, isState = event.group.isState),
                  bucket = fusParams.bucket,
                  event = LogEventAction(id = event.eventId, data = data.filterValues { it != null }.mapValues { it.value!! }.toMutableMap()),
                  system = LogEventSystemData(eventData.systemEventId.toString()),
                  fields = mapOf("os" to fusParams.clientData.osKey, "creation_dates" to fusParams.clientData.creationDates))
}

/**
 * Sends every file the writer prepares; files that fail to read stay on disk, and lines of failed
 * partial batches go back to the writer.
 */
internal suspend fun sendToFus(
  httpClient: HttpClient,
  sendEndpoint: suspend () -> String,
  fusFileWriter: FusFileWriter,
) {
  // runInterruptible lets cancellation interrupt the blocking preparation on the IO dispatcher.
  val files: List<Path> = try {
    runInterruptible(Dispatchers.IO) { fusFileWriter.prepareFilesForSend() }
  }
  catch (e: Throwable) {
    // nothing is sent if the files cannot be prepared
    return
  }

  for (file in files) {
    val allLines = try {
      Files.newBufferedReader(file, Charsets.UTF_8).useLines { lines ->
        val result = mutableListOf<String>()
        lines.forEach {
          // Oversized lines are skipped here so that windowsOfSize never meets one and fails its
          // check.
          if (it.length > MAX_SENT_SIZE_BYTES) {
            logger.warn("Too big reported item ${it.take(1_000)}")
            return@forEach
          }
          result.add(it)
        }
        result
      }
    }
    catch (e: Throwable) {
      logger.warn(e, "Unable to read FUS data")
      continue
    }

    var deleteFile = true
    for (linesToSend in allLines.windowsOfSize(MAX_EVENTS_SENT, MAX_SENT_SIZE_BYTES)) {
      // Each stored line goes through requestLine, and the lines are joined into one JSON array
      // body.
      val request = linesToSend.joinToString(separator = ",", prefix = """{"events":[""", postfix = "]}") {
        requestLine(it)
      }

      logger.debug("Sending file $file events ${linesToSend.size}/${allLines.size}")
      // The endpoint is resolved again for every batch.
      val sendUrl = sendEndpoint()
      val sendResult = catching {
        sendPostRequest(httpClient, sendUrl, request)
      }
      sendResult.onFailure { exception ->
        DoOnce.doOnce("FUS Sender Connection Problem") {
          logger.warn(exception, "Failed to send logs to $sendUrl")
        }
      }
      // A thrown request counts as a failed send.
      val sendSuccessful = sendResult.getOrDefault(false)
      logger.debug("End sending file $file events ${linesToSend.size}/${allLines.size} success=$sendSuccessful")

      // if all events of the file were in this attempt and delivery failed, the file is kept for a later attempt;
      // lines of a partially sent file that failed are pushed back to the writer.
      val done = linesToSend.size == allLines.size
      // deleteFile ends up reflecting only the last batch. For a 1,200-line file, batches of 500,
      // 500 and 200 are never the whole file, so a failed batch is pushed back and the file is
      // still deleted. A 300-line file sent in one failing batch is kept.
      when {
        sendSuccessful -> deleteFile = true
        done -> deleteFile = false
        else -> {
          runInterruptible(Dispatchers.IO) { fusFileWriter.pushBack(linesToSend) }
          deleteFile = true
        }
      }
    }

    // Skip file removal if we are in testing mode.
    if (deleteFile && !TracingConfigProperties.fusTestingMode) runInterruptible(Dispatchers.IO) { Files.delete(file) }
  }
}

/**
 * Returns true for 200 and also for 400, so a rejected batch is treated as delivered and is
 * neither kept nor pushed back. Other statuses return false without throwing, because
 * expectSuccess is off.
 */
internal suspend fun sendPostRequest(httpClient: HttpClient, url: String, requestBody: String): Boolean {
  if (logger.isTraceEnabled) {
    logger.trace("Sending to $url: body=$requestBody")
  }

  val outputStream = ByteArrayOutputStream()
  // use closes the GZIP stream, which writes the trailer before the bytes are taken for the body.
  GZIPOutputStream(outputStream).use {
    ByteArrayInputStream(requestBody.toByteArray(Charsets.UTF_8)).transferTo(it)
  }

  val statement = HttpStatement(HttpRequestBuilder().apply {
    url(url)
    expectSuccess = false
    header("Content-Encoding", "gzip")
    setBody(ByteArrayContent(outputStream.toByteArray(), ContentType.Application.Json))
    timeout {
      PostRequestTimeoutConfig()(this)
    }
    method = HttpMethod.Post
  }, httpClient)

  statement.execute().apply {
    if (logger.isDebugEnabled) {
      // Reading the body for logging happens only at debug level.
      logger.debug("Response from $url: code=${status}, body=${this.bodyAsText(Charsets.UTF_8)}")
    }
    return status == HttpStatusCode.OK || status == HttpStatusCode.BadRequest
  }
}

/**
 * An endless flow: it waits for the optional initial delay, then emits the current instant. The
 * next delay starts after the collector returns, so a slow collector stretches the period.
 */
private fun interval(after: Duration? = null, repeatEvery: Duration): Flow<Instant> = flow {
  if (after != null) delay(after)
  while (true) {
    emit(Instant.now())
    delay(repeatEvery)
  }
}

internal fun EventLogConfigVersions.isDisabledBucket(bucket: Int): Boolean {
  if (TracingConfigProperties.fusTestingMode) {
    return false
  }
  // Buckets are matched on half-open ranges, so with filters [0,128) bucket 200 is disabled. An
  // empty filter list disables every bucket, while null filters disable none.
  return releaseFilters?.none { bucket in it.from until it.to } ?: false
}

/**
 * Lazily yields batches. The same list instance is cleared and reused, so each yielded batch is
 * valid only until the next one is requested.
 */
private fun Iterable<String>.windowsOfSize(maxCount: Int, maxTotalLength: Int): Iterator<List<String>> = iterator {
  val currentWindow = ArrayList<String>(maxCount)
  var currentWindowLength = 0

  for (el in this@windowsOfSize) {
    // A single line longer than the total cap throws IllegalStateException.
    check(el.length <= maxTotalLength) { "Too big reported item ${el.take(1_000)}" }

    // The current batch is flushed before adding an element that would exceed either cap. For
    // example, the 501st line flushes the first 500, and a 200,000-character line after 900,000
    // characters starts a new batch.
    if (currentWindow.size == maxCount || currentWindowLength + el.length > maxTotalLength) {
      check(currentWindow.isNotEmpty())
      yield(currentWindow)
      currentWindow.clear()
      currentWindowLength = 0
    }

    currentWindow.add(el)
    currentWindowLength += el.length
  }

  // The trailing partial batch is yielded; empty input yields nothing.
  if (currentWindow.isNotEmpty()) yield(currentWindow)
}
