/*
 * Holds the values a usage report is built from: recorder, bucket, device and session ids, client
 * data, internal flag, product and build.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.lion4.FusRecorder
import fleet.dock.connectors.fus.ProductCode

data class FusParams(val recorder: FusRecorder,
                     val bucket: Int,
                     val deviceId: String,
                     val clientData: FusClientData,
                     val isInternal: Boolean,
                     val product: ProductCode,
                     val sessionId: String,
                     val build: String) {
  companion object {
    /**
     * Keys used in registration date maps and id fields.
     */
    const val MachineIdField: String = "machine_id"
    const val DeviceIdField: String = "device_id"
    const val SessionIdField: String = "session_id"
  }
}
