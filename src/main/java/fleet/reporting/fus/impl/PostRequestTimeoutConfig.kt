/*
 * Sets the request timeout on the given configuration to ten seconds, which kotlin.time converts
 * to 10000 milliseconds.
 */
package fleet.reporting.fus.impl

import io.ktor.client.plugins.HttpTimeout
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class PostRequestTimeoutConfig : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
  override fun invoke(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
    timeout.requestTimeoutMillis = 10.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
  }
}
