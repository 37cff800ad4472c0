/*
 * Checks the network event stream across listen, a second listen, cancel and destroy. Only the
 * current callback stays registered. An available network sends true to Dart. A replaced callback,
 * or one firing after destroy, adds no event.
 */
package app.tortemex

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
  @Test
  fun availableNetworkIsSentWhileDartListens() {
    val host = Host()
    // This is a live view of the registered callbacks, read again after each step.
    val registered = shadowOf(host.activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
    host.run("listen network")
    val first = host.activity.networkCallback!!
    assertEquals(setOf(first), registered)
    assertEquals(listOf("event app.hl-terminal/network true"), host.run("network"))

    host.run("listen network")
    assertNotSame(first, host.activity.networkCallback)
    assertEquals(setOf(host.activity.networkCallback), registered)
    // The replaced callback fires, but cancel's output shows that nothing reached Dart.
    first.onAvailable(ShadowNetwork.newInstance(1))
    assertEquals(emptyList<String>(), host.run("cancel network"))
    assertEquals(emptySet<Any>(), registered)

    host.run("listen network")
    val last = host.activity.networkCallback!!
    host.controller.pause().stop().destroy()
    // Destroying the activity unregisters its callback.
    assertEquals(emptySet<Any>(), registered)
    last.onAvailable(ShadowNetwork.newInstance(1))
    shadowOf(android.os.Looper.getMainLooper()).idle()
    // After destroy the log still holds only the first event.
    assertEquals(listOf("event app.hl-terminal/network true"), host.dart.log.filter { it.startsWith("event") })
  }
}
