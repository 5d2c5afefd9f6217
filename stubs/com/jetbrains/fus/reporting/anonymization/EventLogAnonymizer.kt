// Stand-in for the outside reporting library's anonymizer: only the members this project calls.
package com.jetbrains.fus.reporting.anonymization

import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import java.security.MessageDigest

/** Replaces each field whose metadata rule is `{hash}` by the SHA-256 of the salt and the value. */
class EventLogAnonymizer(private val storage: CompositeMetadataStorage<*>, private val salt: ByteArray) {
  fun anonymize(report: FusReport): FusReport = report.copy(events = report.events.map { event ->
    val rules = storage.group(event.group.id)?.events?.get(event.event.id).orEmpty()
    val data = event.event.data.mapValuesTo(mutableMapOf()) { (field, value) ->
      if (rules[field] == "{hash}") hash(value.toString()) else value
    }
    event.copy(event = event.event.copy(data = data))
  })

  private fun hash(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(salt)
    return digest.digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
  }
}
