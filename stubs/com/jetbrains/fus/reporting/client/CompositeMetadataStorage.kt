// Stand-in for the outside reporting library's metadata storage: only the members this project calls.
package com.jetbrains.fus.reporting.client

import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.metadata.GroupRemoteDescriptor

/** The metadata in use; groups in additionalGroups pass validation whatever the metadata says. */
class CompositeMetadataStorage<B>(
  metadata: EventGroupRemoteDescriptors?,
  val createBuildFromString: (String) -> B?,
  val utilRuleProducer: UtilRuleProducer,
  val additionalGroups: Set<String>,
) {
  @Volatile
  private var groups: Map<String, GroupRemoteDescriptor> = emptyMap()

  init {
    loadFromMetadata(metadata)
  }

  /** Replaces the metadata; null leaves no group known. */
  fun loadFromMetadata(metadata: EventGroupRemoteDescriptors?) {
    groups = metadata?.groups.orEmpty().associateBy { it.id }
  }

  fun group(id: String): GroupRemoteDescriptor? = groups[id]
}
