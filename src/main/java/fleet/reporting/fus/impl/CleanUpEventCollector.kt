/*
 * Turns every Instant that arrives into a cleanup request for the downstream collector.
 */
package fleet.reporting.fus.impl

import java.time.Instant

import kotlinx.coroutines.flow.FlowCollector

internal class CleanUpEventCollector(private val downstream: FlowCollector<FusRequest>) : FlowCollector<Instant> {
  /**
   * The timestamp itself is ignored; only its arrival matters.
   */
  override suspend fun emit(value: Instant) {
    downstream.emit(FusRequest.CleanUpOldFiles)
  }
}
