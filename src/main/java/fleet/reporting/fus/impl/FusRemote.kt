package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.anonymization.DeviceIdManager
import fleet.util.async.catching
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.security.SecureRandom
import java.time.Instant
import java.util.prefs.Preferences

/** The setting (a JVM system property) that gives the address of the statistics service. */
const val FUS_SERVICE_URL_SETTING: String = "reporting.fusServiceUrl"

/** The config URL of the kind, from the service address setting; null while it is unset. */
suspend fun fusUrlFromInstant(instant: Instant, regionUrlMapper: suspend (String) -> String, isInternal: Boolean,
                              fusKind: FusApiKind, httpClient: HttpClient): String? =
  System.getProperty(FUS_SERVICE_URL_SETTING)?.let { regionUrlMapper("${it.trimEnd('/')}/config/${fusKind.recorderId}") }

/** The config at the URL, or null, logged, when it can't be fetched or read. */
suspend fun fusConfigFromUrl(url: String, fusKind: FusApiKind, fleetVersion: String): EventLogConfigVersions? = catching {
  val text = HttpClient(CIO).use { it.get(url) { expectSuccess = true }.bodyAsText() }
  lenientJson.decodeFromString(EventLogConfigVersions.serializer(), text)
}.onFailure { FusEventSender.logger.warn(it, "Can't load FUS config from $url") }.getOrNull()

/** The product's metadata text from the config's metadata endpoint, or null, logged, on failure. */
suspend fun fusMetadataText(config: EventLogConfigVersions, product: String, regionUrlMapper: suspend (String) -> String,
                            httpClient: HttpClient): String? {
  val endpoint = config.metadataEndpoint ?: return null
  val url = regionUrlMapper("${endpoint.trimEnd('/')}/$product")
  return catching { httpClient.get(url) { expectSuccess = true }.bodyAsText() }
    .onFailure { FusEventSender.logger.warn(it, "Can't load FUS metadata from $url") }.getOrNull()
}

/** The parsed metadata, or null, logged, when the text isn't metadata. */
fun metadataFromText(text: String): EventGroupRemoteDescriptors? =
  catching { lenientJson.decodeFromString(EventGroupRemoteDescriptors.serializer(), text) }
    .onFailure { FusEventSender.logger.warn(it, "Can't read FUS metadata") }.getOrNull()

private val preferences = Preferences.userNodeForPackage(FusEventSender::class.java)

/** The local anonymization salt: random bytes kept per recorder in the user's preferences. */
@Synchronized
fun getOrGenerateSaltFromPrefs(recorderId: String): ByteArray {
  val key = "salt_$recorderId"
  return preferences.getByteArray(key, null)
         ?: ByteArray(32).also { SecureRandom().nextBytes(it); preferences.putByteArray(key, it); preferences.flush() }
}

/** A new session id, `<date>_<id>`. */
fun generateSessionId(): String = DeviceIdManager.generateId()
