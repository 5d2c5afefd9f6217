/*
 * Turns an event log config into a machine id string by passing the salt read from the config,
 * this FUS kind's recorder id and the generator to generateMachineId.
 */
package fleet.reporting.fus.impl

import com.jetbrains.fus.reporting.model.config.v4.EventLogConfigVersions
import fleet.dock.connectors.fus.FusApiKind

class MachineIdFromConfig(
  private val anonymizedMachineIdGenerator: Function2<String, String, String>,
  private val fusKind: FusApiKind
) : suspend (EventLogConfigVersions) -> String {
  override suspend fun invoke(config: EventLogConfigVersions): String {
    return generateMachineId(anonymizedMachineIdGenerator, fusKind.recorderId, saltFromConfig(config))
  }
}
