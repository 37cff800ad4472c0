package dispatch

import io.flutter.plugin.common.MethodChannel

/** The one error reply of a failed chart export. */
class DispatchRunnable(val result: MethodChannel.Result) : Runnable {
  override fun run() = result.error("chart-export-failed", "Chart export failed.", null)
}
