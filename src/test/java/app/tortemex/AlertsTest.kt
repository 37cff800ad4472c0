/*
 * Sends push messages through Host and checks the notifications and Dart calls they cause. A valid
 * alert posts a notification whose tap intent opens MainActivity with the alert fields as extras.
 * An unknown sound falls back to the default channel. Malformed or oversized alerts, and any alert
 * while notifications are disabled, post nothing. A tapped alert reaches Dart once, and only after
 * ready, even when the activity was destroyed in between.
 */
package app.tortemex

import android.app.NotificationManager
import android.content.Intent
import app.tortemex.bridge.PushNotifications
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
  /**
   * This is a var because one test replaces the host after destroying its activity.
   */
  private var host = Host()
  private val alert = "{\"id\":\"alert-1\",\"symbol\":\"BTC\",\"resolution\":\"1h\",\"environment\":\"mainnet\"," +
    "\"sound\":\"hl_urgent_signal.wav\",\"title\":\"BTC crossed\",\"body\":\"Price alert\"}"
  private val opened = "invoke app.hl-terminal/android_push alertOpened " +
    "{id=alert-1, symbol=BTC, resolution=1h, environment=mainnet, title=BTC crossed, body=Price alert}"

  @After
  fun destroy() {
    host.controller.pause().stop().destroy()
    // pendingPayload is shared static state, so it is cleared here to keep one test's alert out of
    // the next.
    PushNotifications.pendingPayload = null
  }

  @Test
  fun validMessagePostsANotificationThatOpensMainActivity() {
    assertEquals(
      listOf(
        "invoke app.hl-terminal/android_push alertReceived null",
        "notification alert-1 hl_alert_urgent title=BTC crossed body=Price alert bigText=Price alert"
      ),
      host.run("fcm-message $alert")
    )
    val intent = shadowOf(host.notifications.single().notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    assertEquals(
      mapOf("id" to "alert-1", "symbol" to "BTC", "resolution" to "1h", "environment" to "mainnet", "title" to "BTC crossed", "body" to "Price alert"),
      intent.extras!!.keySet().associateWith { intent.getStringExtra(it) }
    )
    host.run("fcm-message " + alert.replace("alert-1", "alert-2").replace("hl_urgent_signal.wav", "nosuch.wav"))
    // The predicate picks the second alert by its tag, because the first one is still posted.
    assertEquals("hl_alert_default", host.notifications.single { it.tag == "alert-2" }.notification.channelId)
  }

  @Test
  fun rejectedMessagesPostNothing() {
    // Each variant breaks one field: an unknown resolution, a missing title or body, a
    // 121-character title or a 513-character body.
    for (message in listOf(
      alert.replace("1h", "7h"),
      alert.replace(",\"title\":\"BTC crossed\"", ""),
      alert.replace(",\"body\":\"Price alert\"", ""),
      alert.replace("BTC crossed", "t".repeat(121)),
      alert.replace("Price alert", "b".repeat(513))
    )) {
      assertEquals(emptyList<String>(), host.run("fcm-message $message"))
    }
    // With notifications disabled, even a valid alert produces no notification and no
    // alertReceived call.
    shadowOf(host.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(emptyList<String>(), host.run("fcm-message $alert"))
  }

  @Test
  fun tappedAlertReachesDartOnceItIsReady() {
    host.run("fcm-message $alert")
    // Before ready, a tap sends nothing to Dart; the payload is kept for later.
    assertEquals(emptyList<String>(), host.run("tap"))
    assertEquals(listOf(opened, "reply app.hl-terminal/android_push ready success null"), host.run("call android_push ready"))
    assertEquals(listOf(opened), host.run("tap"))
    val sent = host.dart.log.size
    // A later intent with only the id extra adds nothing to Dart's log.
    host.controller.newIntent(Intent().putExtra("id", "alert-1"))
    host.settle()
    assertEquals(sent, host.dart.log.size)
  }

  @Test
  fun alertOpenedAfterDestroyIsKeptForTheNextReady() {
    host.run("fcm-message $alert")
    val tapped = shadowOf(host.notifications.single().notification.contentIntent).savedIntent
    host.run("call android_push ready")
    val oldDart = host.dart
    val sent = oldDart.log.size
    host.controller.pause().stop().destroy()
    // The tap arrives with no activity alive, and the old messenger's log must stay unchanged.
    PushNotifications.dispatchIntent(tapped)
    host = Host()
    host.settle()
    assertEquals(sent, oldDart.log.size)
    // The kept alert is delivered ahead of ready's own reply; only those first two lines are
    // checked.
    assertEquals(listOf(opened, "reply app.hl-terminal/android_push ready success null"), host.run("call android_push ready").take(2))
  }
}
