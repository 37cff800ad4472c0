package tasks

import android.app.job.JobParameters
import app.tortemex.PushRegistrationJob
import app.tortemex.bridge.PushRegistrar
import io.flutter.plugin.common.MethodChannel

/**
 * Kind 5 uploads the push registration for [target], a PushRegistrationJob, and finishes the job
 * [argument], asking to reschedule it when the upload failed. Kind 4 answers [target], a result,
 * with [argument].
 */
class FcmRunnable(val target: Any, val kind: Int, val argument: Any?) : Runnable {
  override fun run() {
    when (kind) {
      5 -> {
        val job = target as PushRegistrationJob
        val sent = try {
          PushRegistrar.sendRegistration(job)
        } catch (e: Exception) {
          false
        }
        job.jobFinished(argument as JobParameters, !sent)
      }
      4 -> (target as MethodChannel.Result).success(argument)
    }
  }
}
