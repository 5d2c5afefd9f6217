package fleet.dock.connectors.fus

import fleet.dock.api.DockContextKey
import fleet.reporting.fus.api.FusApi

typealias ProductCode = String

/** Whether reporting is allowed in this coroutine context. */
val reportingEnabled: DockContextKey<Boolean> = DockContextKey("reportingEnabled")

/** One kind of usage statistics: its recorder, product and bundled metadata. */
data class FusApiKind(val recorderId: String, val productCode: ProductCode, val metadataSuffix: String) {
  /** Where the kind's FusApi stands in the coroutine context of a withFus body. */
  val contextKey: DockContextKey<FusApi> get() = DockContextKey("fus:$recorderId")
}

sealed interface FusValue {
  fun unpack(): Any?

  data class Text(val value: String) : FusValue {
    override fun unpack(): Any? = value
  }

  data class Number(val value: Long) : FusValue {
    override fun unpack(): Any? = value
  }

  data class Flag(val value: Boolean) : FusValue {
    override fun unpack(): Any? = value
  }
}
