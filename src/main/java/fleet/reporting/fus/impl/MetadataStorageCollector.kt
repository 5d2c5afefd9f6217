package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.coroutines.flow.FlowCollector

class MetadataStorageCollector<T>(
  private val storage: CompositeMetadataStorage<EventLogBuild>
) : FlowCollector<EventGroupRemoteDescriptors> {
  /**
   * Each emitted descriptor set goes to storage.update in order; an exception from update ends the
   * collection.
   */
  override suspend fun emit(metadata: EventGroupRemoteDescriptors) {
    storage.loadFromMetadata(metadata)
  }
}
