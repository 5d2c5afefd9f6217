package fleet.reporting.fus.impl

import com.intellij.internal.statistic.eventLog.validator.rules.utils.UtilRuleProducer

/** The caller's named validation rules, for `{util#name}` fields: null where it has no such rule. */
fun interface CustomRuleProducer {
  fun rule(name: String): ((String) -> Boolean)?
}

class FleetRuleProducer(private val producer: CustomRuleProducer) : UtilRuleProducer {
  override fun createValidationRule(name: String): ((String) -> Boolean)? = producer.rule(name)
}
