// Stand-in for the outside reporting library's metadata model: only the members this project calls.
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

/**
 * `{"groups":[{"id":…,"events":{"<event id>":{"<field>":"<rule>"}}}]}`. A rule is `{enum:a|b}`,
 * `{regexp:…}`, `{hash}` (the value is hashed before it is stored) or `{util#name}`.
 */
@Serializable
data class EventGroupRemoteDescriptors(val groups: List<GroupRemoteDescriptor>)

@Serializable
data class GroupRemoteDescriptor(val id: String, val events: Map<String, Map<String, String>> = emptyMap())
