package fleet.reporting.anonymization

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.prefs.Preferences

object DeviceIdManager {
  /** Marks who may ask for the device id. */
  interface DeviceIdToken

  private val preferences = Preferences.userNodeForPackage(DeviceIdManager::class.java)

  /** The device id kept per recorder in the user's preferences, created as `<date>_<id>`. */
  @Synchronized
  fun getOrGenerateId(token: DeviceIdToken, recorderId: String): String {
    val key = "device_id_$recorderId"
    return preferences.get(key, null) ?: generateId().also { preferences.put(key, it); preferences.flush() }
  }

  /** A new id, `<date>_<id>`, as fusParams splits it; session ids take the same form. */
  fun generateId(): String = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyy")) + "_" + UUID.randomUUID()

  fun getOSChar(): Char {
    val os = System.getProperty("os.name").lowercase()
    return when {
      os.startsWith("windows") -> 'W'
      os.startsWith("mac") -> 'M'
      os.startsWith("linux") -> 'L'
      else -> 'U'
    }
  }
}
