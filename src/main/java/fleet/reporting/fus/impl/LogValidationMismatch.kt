/*
 * Logs a warning that shows a provided report next to its validated form, using the sender's
 * shared logger.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.lion4.FusReport

private class LogValidationMismatch(private val report: FusReport, private val validated: FusReport) : () -> Unit {
  override fun invoke() {
    val logger = FusEventSender.logger
    // Skips building the message string when warnings are off.
    if (logger.isWarnEnabled) {
      logger.warn("Validated FUS data is not the same as provided.\nProvided: $report\nValidated: $validated")
    }
  }
}
