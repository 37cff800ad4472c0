/* Stand-in for the alerts server: HTTPS on this machine, with the certificate of the default SSL
 * context (javax.net.ssl.keyStore). POST /api/paper/v1/alerts/register answers 401 unless the
 * bearer is 64 lowercase hex, 400 unless the JSON body holds token, deviceId and projectId, and
 * 200 when it keeps the registration. */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext

class AlertsServer(port: Int) : AutoCloseable {
  val registrations = CopyOnWriteArrayList<JSONObject>()
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
    createContext("/api/paper/v1/alerts/register") { exchange ->
      exchange.sendResponseHeaders(answer(exchange), -1)
      exchange.close()
    }
    start()
  }
  val port: Int get() = server.address.port

  private fun answer(exchange: HttpExchange): Int {
    if (exchange.requestMethod != "POST") return 405
    val authorization = exchange.requestHeaders.getFirst("Authorization") ?: ""
    if (!Regex("Bearer [0-9a-f]{64}").matches(authorization)) return 401
    val body = try {
      JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
    } catch (e: JSONException) {
      return 400
    }
    if (listOf("token", "deviceId", "projectId").any { body.optString(it).isEmpty() }) return 400
    registrations.add(body)
    return 200
  }

  override fun close() = server.stop(0)
}
