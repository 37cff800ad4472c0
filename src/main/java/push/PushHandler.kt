/*
 * Serves android_push calls from Dart. register passes the argument map to PushRegistrar and turns
 * its exceptions into one of two error codes. enable either asks for the notification permission
 * first or goes straight to FCM registration. ready marks the channels usable and delivers any
 * alert payload that was kept while Dart was not listening.
 */
package push

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import app.tortemex.MainActivity
import app.tortemex.bridge.PushNotifications
import app.tortemex.bridge.PushRegistrar
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Method handler of the android_push channel: register, enable and ready. */
class PushHandler(val activity: MainActivity, val channel: MethodChannel) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "register" -> try {
        // A non-map argument fails this cast with ClassCastException, a RuntimeException, so it
        // gets the invalid-arguments error.
        @Suppress("UNCHECKED_CAST")
        PushRegistrar.register(activity, call.arguments as Map<String, Any>)
        result.success(null)
      } catch (e: RuntimeException) {
        // Missing, mistyped or rejected arguments; nothing was stored.
        result.error("push-registration-invalid", "Push registration arguments are invalid.", null)
      } catch (e: Exception) {
        // Only checked exceptions get here, because RuntimeException and its subclasses are caught
        // first.
        result.error("push-registration-storage", "Secure push registration is unavailable.", null)
      }
      "enable" ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
          // Answered from MainActivity.onRequestPermissionsResult.
          PushNotifications.pendingPermissionResult = result
          activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7302)
        } else {
          // Below API 33, or once the permission is granted, no prompt is needed and the result
          // goes straight to FCM registration.
          PushNotifications.registerFcm(activity, result)
        }
      "ready" -> {
        // Dart listens now: opened alerts go to it, starting with the one kept meanwhile.
        PushNotifications.channelsReady = true
        PushNotifications.pendingCallback = channel
        PushNotifications.pendingPayload?.let {
          // The payload is cleared before the call, so a kept alert is delivered at most once.
          PushNotifications.pendingPayload = null
          channel.invokeMethod("alertOpened", it, null)
        }
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }
}
