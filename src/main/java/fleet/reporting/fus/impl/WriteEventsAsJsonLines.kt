/*
 * Converts each event of a report with createSurrogate and hands the resulting list to the writer
 * as JSON lines.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.lion4.FusReport

class WriteEventsAsJsonLines(private val fusFileWriter: FusFileWriter, private val report: FusReport) : () -> Unit {
  override fun invoke() {
    fusFileWriter.writeJsonLines(report.events.map(::createSurrogate))
  }
}
