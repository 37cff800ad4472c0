package network

import android.content.Context
import android.net.ConnectivityManager
import app.tortemex.MainActivity
import app.tortemex.bridge.NetworkAvailabilityCallback
import io.flutter.plugin.common.EventChannel

/** Stream handler of the network channel: reports to Dart while it listens when a network becomes available. */
class BundleParser(val activity: MainActivity) : EventChannel.StreamHandler {
  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    // A new listen replaces the callback of the previous one.
    activity.releaseNetworkCallback()
    val callback = NetworkAvailabilityCallback(activity, events)
    activity.networkCallback = callback
    (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(callback)
  }

  override fun onCancel(arguments: Any?) = activity.releaseNetworkCallback()
}
