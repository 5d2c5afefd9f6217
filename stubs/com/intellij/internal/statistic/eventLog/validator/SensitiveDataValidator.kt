// Stand-in for the outside reporting library's validator: only the members this project calls.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.client.CompositeMetadataStorage
import com.jetbrains.fus.reporting.model.lion4.FusReport
import com.jetbrains.fus.reporting.model.lion4.LogEvent

const val UNMATCHED_RULE: String = "validation.unmatched_rule"
const val UNDEFINED_RULE: String = "validation.undefined_rule"

/**
 * Checks events against the metadata: events of unknown groups are dropped, an unknown event id
 * becomes UNMATCHED_RULE with its data dropped, a field without a rule becomes UNDEFINED_RULE and a
 * value its rule refuses UNMATCHED_RULE. `validation.*` ids and the additional groups pass.
 */
class SensitiveDataValidator(private val storage: CompositeMetadataStorage<*>) {
  /** The validated report, or null when no event is left. */
  fun validateReport(report: FusReport): FusReport? =
    report.events.mapNotNull(::validate).takeIf { it.isNotEmpty() }?.let { FusReport(it) }

  private fun validate(event: LogEvent): LogEvent? {
    if (event.group.id in storage.additionalGroups) return event
    val group = storage.group(event.group.id) ?: return null
    val id = event.event.id
    val rules = group.events[id] ?: if (id.startsWith("validation.")) emptyMap()
    else return event.copy(event = event.event.copy(id = UNMATCHED_RULE, data = mutableMapOf()))
    val data = event.event.data.mapValuesTo(mutableMapOf()) { (field, value) ->
      val rule = rules[field]
      when {
        rule == null -> UNDEFINED_RULE
        accepts(rule, value.toString()) -> value
        else -> UNMATCHED_RULE
      }
    }
    return event.copy(event = event.event.copy(data = data))
  }

  private fun accepts(rule: String, value: String): Boolean = when {
    rule == "{hash}" -> true
    rule.startsWith("{enum:") -> value in rule.removeSurrounding("{enum:", "}").split('|')
    rule.startsWith("{regexp:") -> Regex(rule.removeSurrounding("{regexp:", "}")).matches(value)
    rule.startsWith("{util#") ->
      storage.utilRuleProducer.createValidationRule(rule.removeSurrounding("{util#", "}"))?.invoke(value) == true
    else -> false
  }
}
