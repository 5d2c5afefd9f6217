package fleet.reporting.shared.config

object TracingConfigProperties {
  /** The setting reporting.fusTesting (a JVM system property). */
  val fusTestingMode: Boolean get() = java.lang.Boolean.getBoolean("reporting.fusTesting")
}
