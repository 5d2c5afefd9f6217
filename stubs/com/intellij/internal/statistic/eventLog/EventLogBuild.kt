// Stand-in for the outside reporting library's build number: only the members this project calls.
package com.intellij.internal.statistic.eventLog

data class EventLogBuild(val components: List<Int>) {
  companion object {
    /** "1.2.3" gives [1, 2, 3]; text with a part that isn't a number gives null. */
    fun fromString(text: String): EventLogBuild? = EventLogBuild(text.split('.').map { it.toIntOrNull() ?: return null })
  }
}
