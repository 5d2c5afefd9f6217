/*
 * Turns every Instant that arrives into a send request for the downstream collector.
 */
package fleet.reporting.fus.impl

import java.time.Instant

import kotlinx.coroutines.flow.FlowCollector

internal class SendEventCollector(private val downstream: FlowCollector<FusRequest>) : FlowCollector<Instant> {
  /**
   * Only the arrival counts; the timestamp is unused.
   */
  override suspend fun emit(value: Instant) {
    downstream.emit(FusRequest.Send)
  }
}
