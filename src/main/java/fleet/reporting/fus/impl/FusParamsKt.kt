/*
 * Builds FusParams by splitting the stored device id and a new session id into date and id parts
 * and deriving a bucket from the device id hash.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import fleet.dock.connectors.fus.FusApiKind
import fleet.preferences.isFleetInternalDefaultValue
import fleet.reporting.anonymization.DeviceIdManager
import fleet.tracing.span

private fun nonNegativeAbs(a: Int): Int {
  return when {
    a >= 0 -> a
    // The negation of Int.MIN_VALUE overflows back to itself, so it is mapped to Int.MAX_VALUE to
    // keep the result non-negative.
    a == Int.MIN_VALUE -> Int.MAX_VALUE
    else -> -a
  }
}

fun generateMachineId(machineIdGenerator: (String, String) -> String?,
                      recorderId: String,
                      machineIdSalt: String?): String {
  val machineId = "JetBrains$recorderId"
  val salt = machineIdSalt ?: ""
  // A null salt becomes an empty string, and a null from the generator yields "unknown".
  return machineIdGenerator(machineId, salt) ?: "unknown"
}

fun fusParams(version: String, fusKind: FusApiKind): FusParams {
  return span("fusParams") {
    val isInternal = isFleetInternalDefaultValue()
    val deviceId = DeviceIdManager.getOrGenerateId(object : DeviceIdManager.DeviceIdToken {}, fusKind.recorderId)
    // Ids look like date_id; with no underscore the date is empty and the whole string is kept as
    // the id.
    val deviceCreationDate = deviceId.substringBefore('_', "")
    val actualDeviceId = deviceId.substringAfter('_')
    // The bucket always falls in 0..255: a hash of -7 gives 7 % 256 = 7.
    val bucket = nonNegativeAbs(actualDeviceId.hashCode()) % 256
    val fullSessionId = generateSessionId()
    val sessionId = fullSessionId.substringAfter('_')
    val sessionCreateDate = fullSessionId.substringBefore('_', "")
    FusParams(
      recorder = FusRecorder(fusKind.recorderId, 1),
      bucket = bucket,
      deviceId = actualDeviceId,
      clientData = FusClientData(
        OS = DeviceIdManager.getOSChar(),
        registration_dates = mapOf(
          FusParams.DeviceIdField to deviceCreationDate,
          FusParams.SessionIdField to sessionCreateDate
        )
      ),
      isInternal = isInternal,
      product = fusKind.productCode,
      sessionId = sessionId,
      build = version
    )
  }
}
