// Stand-in for the outside reporting library's util rules: only the members this project calls.
package com.intellij.internal.statistic.eventLog.validator.rules.utils

/** Gives the rule for a `{util#name}` field, or null when it knows no such rule. */
fun interface UtilRuleProducer {
  fun createValidationRule(name: String): ((String) -> Boolean)?
}

object ValidationSimpleRuleFactory {
  val REJECTING_UTIL_URL_PRODUCER: UtilRuleProducer = UtilRuleProducer { { false } }
}
