package app.tortemex

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.AlertsServer
import java.io.File

/**
 * The start: Robolectric is the device. Starts the alerts server (port 8443 unless -Dport says
 * otherwise) and MainActivity, then runs the script named by -Dscript, a host event a line,
 * printing what each line led to. Not a test: `mvn -q test -Dtest=Launch -Dscript=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    AlertsServer(System.getProperty("port", "8443").toInt()).use { server ->
      val host = Host(server)
      println("started ${host.activity.javaClass.name}; alerts server on port ${server.port}")
      for (line in File(System.getProperty("script")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }) {
        println("> $line")
        try {
          host.run(line).forEach { println("  $it") }
        } catch (e: Exception) {
          println("  failed: $e")
        }
      }
    }
  }
}
