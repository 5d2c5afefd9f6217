package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout

class HttpClientApi {
  private val client by lazy { HttpClient(CIO) { install(HttpTimeout) } }

  /** The shared client; HttpTimeout is installed, so requests may set their own timeouts. */
  fun httpClient(): HttpClient = client
}
