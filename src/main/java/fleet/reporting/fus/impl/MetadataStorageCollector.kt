package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.coroutines.flow.FlowCollector

class MetadataStorageCollector(
  private val storage: CompositeMetadataStorage<EventLogBuild>
) : FlowCollector<EventGroupRemoteDescriptors> {
  /**
   * Each emitted descriptor set goes to storage.loadFromMetadata in order; an exception from it ends
   * the collection.
   */
  override suspend fun emit(metadata: EventGroupRemoteDescriptors) {
    storage.loadFromMetadata(metadata)
  }
}
