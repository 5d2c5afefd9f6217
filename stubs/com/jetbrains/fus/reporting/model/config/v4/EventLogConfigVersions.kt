// Stand-in for the outside reporting library's remote configuration: only the members this project calls.
package com.jetbrains.fus.reporting.model.config.v4

import kotlinx.serialization.Serializable

/** Buckets from `from` (inclusive) to `to` (exclusive) are collected. */
@Serializable
data class ReleaseFilter(val from: Int, val to: Int)

@Serializable
data class EventLogConfigVersions(
  val sendEndpoint: String? = null,
  val metadataEndpoint: String? = null,
  val options: Map<String, String>? = null,
  val releaseFilters: List<ReleaseFilter>? = null,
)
