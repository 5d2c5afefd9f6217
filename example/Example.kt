// The example caller of withFus. Settings (JVM system properties): reporting.enabled and
// fus.enabled (both true when unset), reporting.fusServiceUrl (the statistics service) and
// example.caches (the caches directory).
package example

import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusValue
import fleet.dock.connectors.fus.reportingEnabled
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.FusEvent
import fleet.reporting.fus.api.FusGroup
import fleet.reporting.fus.impl.CustomRuleProducer
import fleet.reporting.fus.impl.withFus
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

val exampleKind = FusApiKind(recorderId = "EXAMPLE", productCode = "EX", metadataSuffix = "example")

private val fileExtension = Regex("[a-z0-9]{1,8}")

/** The caller's util rules: file extensions of up to eight letters or digits. */
val exampleRules = CustomRuleProducer { name -> if (name == "file_extension") { value -> value.matches(fileExtension) } else null }

/** The machine id, named from this host, the recorder and the salt. */
fun exampleMachineId(id: String, salt: String): String =
  UUID.nameUUIDFromBytes((System.getProperty("user.name") + System.getProperty("os.name") + id + salt).toByteArray()).toString()

/** "group version event key=value …": numbers and true/false become such values. */
fun parseEvent(line: String): Pair<FusEvent, Map<String, FusValue>> {
  val words = line.trim().split(Regex("\\s+"))
  val (group, version, event) = words
  val data = words.drop(3).associate { field ->
    val (key, value) = field.split('=', limit = 2)
    key to (value.toLongOrNull()?.let(FusValue::Number) ?: value.toBooleanStrictOrNull()?.let(FusValue::Flag) ?: FusValue.Text(value))
  }
  return FusEvent(FusGroup(group, version), event) to data
}

fun main(): Unit = runBlocking {
  val dockPaths = DockPaths(mapOf(DockPathKeys.cachesPath to Path.of(System.getProperty("example.caches", "target/example-caches"))))
  val fusState = MutableStateFlow(System.getProperty("fus.enabled", "true").toBoolean())
  withContext(DockContextElement(reportingEnabled, System.getProperty("reporting.enabled", "true").toBoolean())) {
    withFus(HttpClientApi(), { it }, dockPaths, "1.0", fusState, exampleKind, exampleRules, ::exampleMachineId) {
      val fus = coroutineContext[exampleKind.contextKey]!!.value
      println("FUS version '${fus.version}', enabled ${fus.enabled.value}")
      val feed = launch { fus.serializedEvents.collect { println("recorded: $it") } }
      while (true) {
        val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
        if (line.isNotBlank()) parseEvent(line).let { (event, data) -> fus.log(event, data) }
      }
      delay(6_000)
      feed.cancel()
    }
  }
}
