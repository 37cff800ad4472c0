package dispatch

import channels.RegistrationCallback

/** The one error reply of a failed chart export. */
class DispatchRunnable(val kind: Int, val result: RegistrationCallback) : Runnable {
  override fun run() = result.error("chart-export-failed", "Chart export failed.", null)
}
