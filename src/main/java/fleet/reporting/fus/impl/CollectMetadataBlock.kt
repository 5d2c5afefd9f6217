/*
 * Keeps the composite metadata storage in step with the metadata state flow by collecting that
 * flow into a MetadataStorageCollector.
 */
package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

private class CollectMetadataBlock(
  private val fusMetadata: StateFlow<EventGroupRemoteDescriptors>,
  private val storage: CompositeMetadataStorage<EventLogBuild>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Collecting a StateFlow never ends normally, so this suspends until it is cancelled or
    // loading metadata throws.
    fusMetadata.collect(MetadataStorageCollector(storage))
  }
}
