/*
 * Drives push registration through Host against a local AlertsServer. register stores url, bearer
 * and device id encrypted; invalid arguments answer push-registration-invalid and leave the stored
 * registration as it was. enable asks for the notification permission once and then answers the
 * stored token, while a denial answers an error. The job uploads the registration and asks to be
 * rescheduled when the server is unreachable. Token refreshes are stored and reported to Dart.
 */
package app.tortemex

import android.content.Context
import app.tortemex.bridge.PushRegistrar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.AlertsServer

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
  /**
   * Port 0 takes a free port, which is read back through server.port.
   */
  private val server = AlertsServer(0)
  private val host = Host(server)
  /**
   * The bearer is 64 lowercase hex characters; the uppercase version below is rejected.
   */
  private val bearer = "0123456789abcdef".repeat(4)
  private val url = "https://api.demo-trader.example:${server.port}/api/paper/v1/alerts/register"

  @After
  fun close() = server.close()

  private fun register(url: String = this.url, bearer: String = this.bearer, deviceId: String? = "device-1") =
    host.run("call android_push register {\"url\":\"$url\",\"bearer\":\"$bearer\"" + (deviceId?.let { ",\"deviceId\":\"$it\"" } ?: "") + "}")

  private fun stored() = PushRegistrar.loadRegistration(host.activity)

  @Test
  fun registerStoresTheRegistrationEncrypted() {
    assertEquals(listOf("reply app.hl-terminal/android_push register success null"), register())
    assertEquals(listOf(url, bearer, "device-1"), listOf("url", "bearer", "deviceId").map { stored().getString(it) })
    val raw = host.activity.getSharedPreferences("hl_alert_registration_encrypted_v1", Context.MODE_PRIVATE).getString("value", null)!!
    // The stored preference value must not contain the device id in plain text.
    assertFalse(raw.contains("device-1"))
  }

  @Test
  fun invalidRegistrationAnswersAnErrorAndStoresNothing() {
    register()
    // The registration is compared as text to show that no rejected call changed it.
    val before = stored().toString()
    for (reply in listOf(
      register(url = url.replace("api.demo-trader.example", "api.other.example")),
      register(url = url.replace("/register", "/other")),
      register(bearer = bearer.uppercase()),
      register(deviceId = null)
    )) {
      assertEquals(listOf("reply app.hl-terminal/android_push register error push-registration-invalid Push registration arguments are invalid."), reply)
    }
    assertEquals(before, stored().toString())
  }

  @Test
  fun enableAsksForThePermissionAndAnswersTheStoredToken() {
    // No reply yet: the result waits on the permission prompt.
    assertEquals(emptyList<String>(), host.run("call android_push enable"))
    val asked = shadowOf(host.activity).lastRequestedPermission
    assertEquals(7302, asked.requestCode)
    val reply = host.run("permission grant").single()
    val token = stored().getString("token")
    // Granting answers with the token now in storage and the project id.
    assertEquals("reply app.hl-terminal/android_push enable success {token=$token, projectId=your-project-id}", reply)

    // Granted already: answered without asking again.
    assertEquals(listOf(reply), host.run("call android_push enable"))
    // assertSame shows that no new permission request was made.
    assertSame(asked, shadowOf(host.activity).lastRequestedPermission)
  }

  @Test
  fun deniedPermissionAnswersAnError() {
    host.run("call android_push enable")
    assertEquals(
      listOf("reply app.hl-terminal/android_push enable error push-permission-required Enable Android notifications for alert delivery."),
      host.run("permission deny")
    )
    assertFalse(stored().has("token"))
  }

  @Test
  fun jobUploadsTheRegistration() {
    // With nothing registered, the job is not pending, finishes, and does not ask to be
    // rescheduled.
    assertEquals(listOf("job scheduled=false finished=true reschedule=false"), host.run("job"))
    register()
    host.run("fcm-token token-0123456789abcdefghijklmnopqrstuvwxyz")
    val output = host.run("job")
    // After a registration and a token, the job is pending and uploads once.
    assertEquals("job scheduled=true finished=true reschedule=false", output[0])
    val registration = server.registrations.single()
    assertEquals(listOf("token-0123456789abcdefghijklmnopqrstuvwxyz", "device-1", "YOUR_FIREBASE_PROJECT_ID"),
      listOf("token", "deviceId", "projectId").map { registration.getString(it) })
    assertEquals("registration $registration", output[1])

    // With the server closed, the upload fails and the job asks to be rescheduled.
    server.close()
    assertEquals(listOf("job scheduled=true finished=true reschedule=true"), host.run("job"))
  }

  @Test
  fun tokenRefreshIsStoredAndReported() {
    assertEquals(listOf("invoke app.hl-terminal/android_push tokenRefreshed null"), host.run("fcm-token token-0123456789abcdefghijklmnopqrstuvwxyz"))
    assertEquals("token-0123456789abcdefghijklmnopqrstuvwxyz", stored().getString("token"))
    // A short token gets no Dart call and does not replace the stored token.
    assertEquals(emptyList<String>(), host.run("fcm-token short"))
    assertEquals("token-0123456789abcdefghijklmnopqrstuvwxyz", stored().getString("token"))
    // A token refresh alone uploads nothing.
    assertTrue(server.registrations.isEmpty())
  }
}
