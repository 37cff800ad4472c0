/*
 * Builds a Host and checks what it sets up: exactly three channel names under Host.CHANNEL, a
 * notImplemented answer for an unknown method on each method channel, a network listen that logs
 * nothing yet sets the activity's network callback, and alert notification channels whose sounds
 * are the app's raw resources.
 */
package app.tortemex

import android.app.NotificationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startRegistersTheChannelsAndTheNotificationChannels() {
    val host = Host()
    assertEquals(listOf("android_push", "network", "chart_timelapse").map { Host.CHANNEL + it }.toSet(), host.dart.channels.keys)
    // The reply names the channel in full as app.hl-terminal/android_push, so run is given the
    // short name and the reply carries the full one.
    assertEquals(listOf("reply app.hl-terminal/android_push nosuch notImplemented"), host.run("call android_push nosuch"))
    assertEquals(listOf("reply app.hl-terminal/chart_timelapse nosuch notImplemented"), host.run("call chart_timelapse nosuch"))
    assertEquals(emptyList<String>(), host.run("listen network"))
    assertNotNull(host.activity.networkCallback)

    val manager = host.activity.getSystemService(NotificationManager::class.java)!!
    for ((suffix, sound) in mapOf("bright" to R.raw.hl_bright_chime, "double" to R.raw.hl_double_pulse, "urgent" to R.raw.hl_urgent_signal)) {
      assertEquals(Uri.parse("android.resource://app.tortemex/$sound"), manager.getNotificationChannel("hl_alert_$suffix").sound)
    }
    // Because of the safe call, this also passes when the default channel has no sound at all.
    assertNotEquals("android.resource", manager.getNotificationChannel("hl_alert_default").sound?.scheme)
  }
}
