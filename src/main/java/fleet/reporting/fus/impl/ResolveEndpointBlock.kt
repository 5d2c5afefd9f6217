/*
 * Resolves the configured send endpoint by passing it through the region URL mapper each time it
 * is invoked.
 */
package fleet.reporting.fus.impl

private class ResolveEndpointBlock(
  private val regionUrlMapper: suspend (String) -> String,
  private val sendEndpoint: String
) : suspend () -> String {
  override suspend fun invoke(): String {
    return regionUrlMapper(sendEndpoint)
  }
}
