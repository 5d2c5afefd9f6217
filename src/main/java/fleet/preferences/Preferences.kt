package fleet.preferences

// The flags are settings: JVM system properties, false when unset.

fun isFleetDistributionMode(): Boolean = java.lang.Boolean.getBoolean("reporting.distribution")

fun isFleetUnpublishedBuild(): Boolean = java.lang.Boolean.getBoolean("reporting.unpublished")

fun isFusInternalMode(): Boolean = java.lang.Boolean.getBoolean("reporting.fusInternal")

fun isFleetInternalDefaultValue(): Boolean = java.lang.Boolean.getBoolean("reporting.internal")
