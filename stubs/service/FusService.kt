// Stand-in for the statistics service: serves the config and the metadata from the data files in
// its folder and takes the gzip POSTs of events, printing each received event as a line.
package service

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Arguments: the port, then the data folder (stubs/service) with config.json and metadata.json. */
fun main(args: Array<String>) {
  val server = startService(args.getOrNull(0)?.toInt() ?: 8080, Path.of(args.getOrNull(1) ?: "stubs/service"))
  println("FUS service on http://localhost:${server.address.port}")
}

/** Starts the service on the loopback address; each received event goes to [received]. */
fun startService(port: Int, dataDir: Path, received: (String) -> Unit = ::println): HttpServer {
  val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  server.createContext("/config/") { exchange ->
    val self = "http://" + exchange.requestHeaders.getFirst("Host")
    val config = Json.parseToJsonElement(Files.readString(dataDir.resolve("config.json"))).jsonObject
    val endpoints = mapOf("sendEndpoint" to JsonPrimitive("$self/send"), "metadataEndpoint" to JsonPrimitive("$self/metadata"))
    exchange.answer(200, JsonObject(config + endpoints).toString())
  }
  server.createContext("/metadata/") { it.answer(200, Files.readString(dataDir.resolve("metadata.json"))) }
  server.createContext("/send") { exchange ->
    val body = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
    val events = runCatching { Json.parseToJsonElement(body.readBytes().decodeToString()).jsonObject.getValue("events").jsonArray }
    events.getOrNull()?.forEach { received(it.toString()) }
    exchange.answer(if (events.isSuccess) 200 else 400, "")
  }
  server.start()
  return server
}

private fun HttpExchange.answer(status: Int, body: String) {
  val bytes = body.toByteArray()
  responseHeaders.add("Content-Type", "application/json")
  sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
  responseBody.use { it.write(bytes) }
}
