/*
 * End-to-end tests that run withFus with the example kind, rules and machine id against a local
 * HTTP service started per test. Each test then inspects what that service received and what is
 * left under caches/fus_data. The session helper copies the service's metadata and config into the
 * temp directory, points the service URL setting at the port, and runs the body in a context with
 * reporting set as asked. Small JsonObject helpers read the received events.
 */
package fleet.reporting.fus.impl

import example.exampleKind
import example.exampleMachineId
import example.exampleRules
import example.parseEvent
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.reportingEnabled
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusApi
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.walk
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import service.startService

/** Each job of a withFus session, run as the example runs it, against the stand-in service. */
class FusJobsTest {
  @TempDir
  lateinit var dir: Path
  private val caches get() = dir.resolve("caches")
  /**
   * The bundled metadata that metadata() is expected to return before the service's copy arrives:
   * one session.started event with an enum field and a hashed field.
   */
  private val bundled = """{"groups":[{"id":"session","events":{"started":{"lang":"{enum:kotlin|java}","project":"{hash}"}}}]}"""

  /** Runs a session, then waits past the first config poll; returns the events the service got. */
  private fun session(config: String? = null, reporting: Boolean = true, fusState: MutableStateFlow<Boolean> = MutableStateFlow(true),
                      kind: FusApiKind = exampleKind, body: suspend (FusApi) -> Unit): List<JsonObject> {
    // createDirectories accepts an existing directory, but Files.copy throws if metadata.json
    // already exists, so session can run only once per test.
    val dataDir = Files.createDirectories(dir.resolve("service"))
    Files.copy(Path.of("stubs/service/metadata.json"), dataDir.resolve("metadata.json"))
    dataDir.resolve("config.json").writeText(config ?: Files.readString(Path.of("stubs/service/config.json")))
    val received = CopyOnWriteArrayList<String>()
    val server = startService(0, dataDir, received::add)
    // The property is JVM-wide and stays set after the test; fusUrlFromInstant reads it to build
    // the config URL.
    System.setProperty(FUS_SERVICE_URL_SETTING, "http://localhost:${server.address.port}")
    try {
      runBlocking {
        withContext(DockContextElement(reportingEnabled, reporting)) {
          withFus(HttpClientApi(), { it }, DockPaths(mapOf(DockPathKeys.cachesPath to caches)), "1.0", fusState, kind,
                  exampleRules, ::exampleMachineId) { api ->
            assertSame(api, coroutineContext[kind.contextKey]!!.value)
            body(api)
            // Keeps the session open six seconds after the body, so events logged by the body have
            // time to be handled before withFus returns and the server stops.
            delay(6_000)
          }
        }
      }
    }
    finally {
      server.stop(0)
    }
    return received.map { Json.parseToJsonElement(it).jsonObject }
  }

  private fun FusApi.log(line: String) = parseEvent(line).let { (event, data) -> log(event, data) }

  private suspend fun FusApi.awaitServiceMetadata() {
    // Waits for metadata text containing "file", which the bundled metadata lacks, then pauses 200
    // ms before the caller logs.
    metadata().first { it.contains("\"file\"") }
    delay(200)
  }

  private val JsonObject.event get() = getValue("event").jsonObject
  private val JsonObject.data get() = event.getValue("data").jsonObject
  private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

  /**
   * Lists what lies under fus_data, or nothing when that directory was never created.
   */
  private fun storedFiles() = if (Files.exists(caches.resolve("fus_data"))) caches.resolve("fus_data").walk().toList() else emptyList()

  @Test
  fun `a session is counted, anonymized, stored and delivered`() {
    val received = session {
      // Two equal events are logged so that a single delivered event with count 2 is expected.
      repeat(2) { _ -> it.log("session 1 started lang=kotlin project=demo") }
    }
    val event = received.single()
    assertEquals("2", event.event.getValue("count").jsonPrimitive.content)
    assertEquals("kotlin", event.data.text("lang"))
    // The test expects a 64-character hash in place of the raw value "demo".
    assertEquals(64, event.data.text("project").length)
    val user = event.getValue("user").jsonObject
    assertEquals(generateMachineId(::exampleMachineId, "EXAMPLE", "service-salt"), user.text("machine_id"))
    assertTrue(user.text("device_id").isNotEmpty() && event.text("session").isNotEmpty())
    assertEquals(fusParams("1.0", exampleKind).bucket, event.getValue("bucket").jsonPrimitive.int)
    assertTrue(storedFiles().none { Files.isRegularFile(it) })
  }

  @Test
  fun `without reporting allowed the body gets the no-op api and nothing is stored or sent`() {
    val received = session(reporting = false) {
      // With reporting false in the context, withFus must hand out NoOpFusApi, whose log does
      // nothing.
      assertSame(NoOpFusApi, it)
      it.log("session 1 started lang=kotlin project=demo")
    }
    assertTrue(received.isEmpty())
    assertTrue(storedFiles().isEmpty())
  }

  @Test
  fun `opted out events are dropped and opting in again resumes`() {
    val fusState = MutableStateFlow(false)
    val received = session(fusState = fusState) {
      it.log("session 1 started lang=java project=a")
      // The java event is logged while the user is opted out and must be dropped; only the kotlin
      // event, logged after opting in, is expected.
      delay(5_500)
      fusState.value = true
      it.log("session 1 started lang=kotlin project=b")
    }
    assertEquals(listOf("kotlin"), received.map { it.data.text("lang") })
  }

  @Test
  fun `config thresholds give too_many_events once, then drop the group's events`() {
    // groupDataThreshold 2: the first event passes, the second becomes validation.too_many_events
    // and the third is dropped.
    val received = session("""{"options":{"id_salt":"s","groupDataThreshold":"2"}}""") {
      for (lang in listOf("kotlin", "java", "kotlin")) it.log("session 1 started lang=$lang project=a")
    }
    assertEquals(listOf("started", "validation.too_many_events"), received.map { it.event.text("id") })
  }

  @Test
  fun `a disabled bucket stores and sends nothing`() {
    val bucket = fusParams("1.0", exampleKind).bucket
    // The only release filter covers bucket+1 up to bucket+2, so this installation's bucket falls
    // outside it and is disabled.
    val received = session("""{"releaseFilters":[{"from":${bucket + 1},"to":${bucket + 2}}]}""") {
      it.log("session 1 started lang=kotlin project=a")
    }
    assertTrue(received.isEmpty())
    assertTrue(storedFiles().none { Files.isRegularFile(it) })
  }

  @Test
  fun `the service metadata replaces the bundled one and its rules validate the events`() {
    val received = session {
      assertEquals(bundled, it.metadata().value.trim())
      it.awaitServiceMetadata()
      it.log("file 1 opened ext=kt path=/a.kt")
      it.log("file 1 opened ext=no.ext path=/a.kt")
      it.log("file 1 closed")
      it.log("unknown 1 opened")
    }
    // Four logs are expected to yield three events. The first two carry ext kept as "kt" or
    // replaced by validation.unmatched_rule, since "no.ext" fails the eight-letters-or-digits
    // regex. The third is a single event with id validation.unmatched_rule.
    assertEquals(listOf("kt", "validation.unmatched_rule"), received.take(2).map { it.data.text("ext") })
    assertEquals(listOf("validation.unmatched_rule"), received.drop(2).map { it.event.text("id") })
  }

  @Test
  fun `the api hands out the recorded events, the metadata and the version`() {
    val kind = FusApiKind("NO_METADATA", "EX", "missing")
    session(kind = kind) {
      assertEquals("1.0", it.version)
      assertEquals("""{"groups":[]}""", it.metadata().value)
      it.log("session 1 started lang=kotlin project=a")
      // serializedEvents replays recorded events, so first() returns the event logged just above
      // even though collection starts afterwards.
      val recorded = Json.parseToJsonElement(it.serializedEvents.first()).jsonObject
      assertEquals("a", recorded.data.text("project"))
    }
  }
}
