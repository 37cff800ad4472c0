package tasks

import app.tortemex.MainActivity
import app.tortemex.bridge.NetworkAvailabilityCallback
import io.flutter.plugin.common.EventChannel

/** Sends `true` to the sink while [callback] is still the activity's network callback. */
class DeferredTask(
  val activity: MainActivity,
  val callback: NetworkAvailabilityCallback,
  val sink: EventChannel.EventSink
) : Runnable {
  override fun run() {
    if (activity.networkCallback === callback) sink.success(true)
  }
}
