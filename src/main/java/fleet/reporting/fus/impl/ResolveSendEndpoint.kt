/*
 * Passes the send endpoint through the region mapper anew on each call, suspending while the
 * mapper runs.
 */
package fleet.reporting.fus.impl

private class ResolveSendEndpoint(private val regionUrlMapper: suspend (String) -> String, private val sendEndpoint: String) : suspend () -> String {
  override suspend fun invoke(): String = regionUrlMapper(sendEndpoint)
}
