/*
 * Unit tests of the rules the jobs rely on: per-hour thresholds in maybeEvent, release-filter
 * buckets, merging of equal events by FusFileWriter, sending stored files with sendToFus, the
 * week-old clean-up, and how LogEventsRequestProcessor treats Log and Send under each
 * AllowedState. Each test gets its own temp caches directory and a lazily created writer over it.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.rules.utils.ValidationSimpleRuleFactory
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import com.jetbrains.fus.reporting.model.config.v4.ReleaseFilter
import example.exampleKind
import fleet.dock.connectors.fus.FusValue
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusEvent
import fleet.reporting.fus.api.FusGroup
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import service.startService

/** The rules the jobs rest on. */
class FusRulesTest {
  private val params = fusParams("1.0", exampleKind)
  @TempDir
  lateinit var caches: Path
  private val writer by lazy { FusFileWriter(caches) }

  /**
   * Every event is event e of group version 1 with one text field k, so events differ only by
   * group, time, value and state flag.
   */
  private fun eventData(group: String = "g", time: Long = 0, value: String = "v", state: Boolean = false) =
    EventData(FusEvent(FusGroup(group, "1", state), "e"), mapOf("k" to FusValue.Text(value)), emptyMap(), time, 1)

  private fun surrogate(time: Long, value: String = "v", group: String = "g", state: Boolean = false) =
    createSurrogate(createLogEvent(params, "m", eventData(group, time, value, state)))

  private fun storedLines(): List<List<String>> = writer.prepareFilesForSend().map { Files.readAllLines(it) }.sortedBy { it.size }

  @Test
  fun `thresholds hold within an hour and the counters reset in the next`() {
    val stats = EventStats()
    val config = EventLogConfigVersions(options = mapOf("groupDataThreshold" to "2", "dataThreshold" to "4"))
    // The expected ids are: the first a passes, the second a becomes too_many_events and the third
    // a is dropped. Then b, the fourth event overall, becomes too_many_events under dataThreshold
    // 4, and c is dropped.
    val ids = listOf("a", "a", "a", "b", "c").map { maybeEvent(stats, config, params, "m", eventData(it))?.event?.id }
    assertEquals(listOf("e", "validation.too_many_events", null, "validation.too_many_events", null), ids)
    // Moving lastPeriod one hour back makes the next call see a new hour, so the counters reset
    // and a passes again.
    stats.lastPeriod.set(stats.lastPeriod.get() - 1)
    assertEquals("e", maybeEvent(stats, config, params, "m", eventData("a"))?.event?.id)
  }

  @Test
  fun `release filters take buckets from inclusive to exclusive`() {
    val config = EventLogConfigVersions(releaseFilters = listOf(ReleaseFilter(0, 128)))
    assertFalse(config.isDisabledBucket(127))
    assertTrue(config.isDisabledBucket(128))
    // The default config enables bucket 5, while an explicitly empty filter list disables it.
    assertFalse(EventLogConfigVersions().isDisabledBucket(5))
    assertTrue(EventLogConfigVersions(releaseFilters = emptyList()).isDisabledBucket(5))
  }

  @Test
  fun `equal events merge within a sliding 10 s window, state events never`() {
    // The gaps 0 to 5 000 to 15 000 are at most 10 s each, so these three merge into count 3. 25
    // 001 is 10 001 ms after 15 000 and starts anew, while the value w and the two state-group
    // events each stay separate.
    writer.writeJsonLines(listOf(surrogate(0), surrogate(5_000), surrogate(15_000), surrogate(25_001), surrogate(25_002, "w"),
                                 surrogate(25_003, group = "s", state = true), surrogate(25_004, group = "s", state = true)))
    writer.writeLastEvent()
    val counts = storedLines().single().map { Json.decodeFromString(LogEventSurrogate.serializer(), it).event.count }
    assertEquals(listOf(3, 1, 1, 1, 1), counts)
  }

  @Test
  fun `refused files are kept or pushed back in windows and sent later, also by a new writer, a 400 counts as delivered`() = runBlocking {
    val received = CopyOnWriteArrayList<String>()
    // Starting and at once stopping a service yields a port nothing listens on, so the first send
    // is refused.
    val port = startService(0, Path.of("stubs/service")).also { it.stop(0) }.address.port
    val client = HttpClientApi().httpClient()
    writer.writeJsonLines(listOf(surrogate(0, "1"), surrogate(0, "2")))
    writer.writeLastEvent()
    writer.prepareFilesForSend()
    writer.writeJsonLines((1..501).map { surrogate(0, "x$it") })
    writer.writeLastEvent()

    sendToFus(client, { "http://localhost:$port/send" }, writer)
    // The refused events are expected to stay stored, in files of 1, 2 and 500 lines.
    assertEquals(listOf(1, 2, 500), storedLines().map { it.size })

    val server = startService(port, Path.of("stubs/service"), received::add)
    try {
      // A fresh FusFileWriter over the same caches must find and send all 503 events the first
      // writer left.
      sendToFus(client, { "http://localhost:$port/send" }, FusFileWriter(caches))
      assertEquals(503, received.size)
      // A line that isn't JSON is pushed back; the test expects it to count as delivered, with
      // nothing new received and no files left.
      writer.pushBack(listOf("not json"))
      sendToFus(client, { "http://localhost:$port/send" }, writer)
      assertEquals(503, received.size)
      assertEquals(emptyList<List<String>>(), storedLines())
    }
    finally {
      server.stop(0)
    }
  }

  @Test
  fun `the daily clean-up deletes files older than a week`() {
    writer.writeJsonLines(listOf(surrogate(0)))
    writer.writeLastEvent()
    val old = writer.prepareFilesForSend().single()
    // Eight days back puts this file past the one-week limit, while the newer current file must
    // survive.
    Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofDays(8))))
    writer.writeJsonLines(listOf(surrogate(1, "new")))
    writer.writeLastEvent()
    writer.cleanUpOldFiles()
    assertEquals(listOf(writer.currentFile), writer.prepareFilesForSend())
  }

  @Test
  fun `Log proceeds unless logging is disallowed, Send only when it is allowed`() = runBlocking {
    val received = CopyOnWriteArrayList<String>()
    val server = startService(0, Path.of("stubs/service"), received::add)
    val config = EventLogConfigVersions(sendEndpoint = "http://localhost:${server.address.port}/send")
    val storage = CompositeMetadataStorage(metadataFromText("""{"groups":[{"id":"g","events":{"e":{"k":"{regexp:.*}"}}}]}"""),
                                           { EventLogBuild.fromString(it) }, ValidationSimpleRuleFactory.REJECTING_UTIL_URL_PRODUCER, setOf())
    val broadcast = MutableSharedFlow<String>(replay = 10)
    // Each call gets a fresh AllowedState and EventStats but shares config, broadcast, storage and
    // writer, then runs the processor once.
    suspend fun process(request: FusRequest, state: AllowedState) =
      LogEventsRequestProcessor(request, MutableStateFlow(state), EventStats(), MutableStateFlow(config), params, flowOf("m"), broadcast,
                                storage, ByteArray(1), writer, HttpClientApi().httpClient(), { it })()
    try {
      for (state in AllowedState.entries) process(FusRequest.Log(eventData(value = state.name)), state)
      // Only the Allowed and Unknown values reach the broadcast, read back as the text after
      // "k":".
      assertEquals(listOf("Allowed", "Unknown"), broadcast.replayCache.map { it.substringAfter("\"k\":\"").substringBefore('"') })
      writer.writeLastEvent()
      process(FusRequest.Send, AllowedState.Unknown)
      process(FusRequest.Send, AllowedState.Disallowed)
      // Send under Unknown or Disallowed delivers nothing; under Allowed both stored events
      // arrive.
      assertTrue(received.isEmpty())
      process(FusRequest.Send, AllowedState.Allowed)
      assertEquals(2, received.size)
    }
    finally {
      server.stop(0)
    }
  }
}
