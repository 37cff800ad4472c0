/*
 * Creates one high-importance notification channel per alert sound, and forwards alert data from
 * an opened notification's intent to the Flutter side over a method channel. dispatchIntent copies
 * four routing extras and drops the intent unless isValidPayload accepts them. It then adds a
 * length-capped title and body and posts the map to the main thread. There the map is sent at once
 * if pendingCallback is set, or otherwise parked in pendingPayload. registerFcm fetches the
 * Firebase messaging token and hands it to PushRegistrationHandler, reporting failures through the
 * caller's MethodChannel.Result.
 */
package app.tortemex.bridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodChannel
import java.util.regex.Pattern

object PushNotifications {
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Keys are sound file names or "default". Values become the channel id suffix, so
   * "hl_double_pulse.wav" yields channel "hl_alert_double".
   */
  @JvmField val soundNames = mapOf(
    "default" to "default",
    "hl_bright_chime.wav" to "bright",
    "hl_double_pulse.wav" to "double",
    "hl_urgent_signal.wav" to "urgent"
  )
  /**
   * While this is null, dispatched payloads are not sent but stored in pendingPayload.
   */
  var pendingCallback: MethodChannel? = null
  var channelsReady = false
  /**
   * Holds only the latest undelivered payload, so a second dispatch before delivery overwrites the
   * first.
   */
  var pendingPayload: LinkedHashMap<String, String>? = null
  @JvmField var messagingRegistry: MethodChannel? = null
  var pendingPermissionResult: MethodChannel.Result? = null

  @JvmStatic fun createChannels(context: Context) {
    // Notification channels exist only from API 26, so older versions create nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    soundNames.forEach { (name, suffix) ->
      val channel = NotificationChannel(
        "hl_alert_$suffix",
        "Demo Trader alerts · $suffix",
        NotificationManager.IMPORTANCE_HIGH
      )
      // The "default" entry gets no setSound call and keeps the channel's default sound.
      if (name != "default") {
        // The raw resource is looked up by the file name minus ".wav", e.g. "hl_urgent_signal",
        // and addressed by its numeric id in the URI.
        val resourceName = name.removeSuffix(".wav")
        val resId = context.resources.getIdentifier(resourceName, "raw", context.packageName)
        channel.setSound(
          Uri.parse("android.resource://${context.packageName}/$resId"),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        )
      }
      manager.createNotificationChannel(channel)
    }
  }

  fun dispatchIntent(intent: Intent?) {
    val payload = linkedMapOf<String, String>()
    for (key in listOf("id", "symbol", "resolution", "environment")) {
      intent?.getStringExtra(key)?.let { payload[key] = it }
    }
    // Only the four routing keys are validated. Title and body are optional and are silently left
    // out when longer than 120 or 512 characters.
    if (!isValidPayload(payload)) return
    intent?.getStringExtra("title")?.takeIf { it.length <= 120 }?.let {
      payload["title"] = it
    }
    intent?.getStringExtra("body")?.takeIf { it.length <= 512 }?.let {
      payload["body"] = it
    }
    // Both the method-channel call and the pendingCallback/pendingPayload handoff run on the main
    // thread.
    mainHandler.post {
      val callback = pendingCallback
      if (callback != null) callback.invokeMethod("alertOpened", payload, null) else pendingPayload = payload
    }
  }

  fun registerFcm(context: Context, callback: MethodChannel.Result) {
    // A synchronous exception while getting the instance or token task reports
    // "fcm-registration-unavailable". A failed task reports "fcm-token-unavailable" instead.
    try {
      FirebaseMessaging.getInstance().token
        .addOnSuccessListener { token -> PushRegistrationHandler(context, callback).invoke(token) }
        .addOnFailureListener { callback.error("fcm-token-unavailable", "FCM token is temporarily unavailable.", null) }
    } catch (e: Exception) {
      callback.error("fcm-registration-unavailable", "FCM registration is temporarily unavailable.", null)
    }
  }

  /**
   * A missing id or symbol becomes an empty string, which fails the minimum length of 1.
   * Resolution and environment must exactly equal a listed value. For example, id "a:1", symbol
   * "BTC-USD", resolution "1h" and environment "testnet" pass, but "1H" fails because matching is
   * case-sensitive.
   */
  @JvmStatic fun isValidPayload(payload: Map<String, String>): Boolean {
    val id = payload["id"] ?: ""
    val symbol = payload["symbol"] ?: ""
    return Pattern.compile("[A-Za-z0-9._:-]{1,160}").matcher(id).matches() &&
      Pattern.compile("[A-Za-z0-9._:-]{1,64}").matcher(symbol).matches() &&
      listOf("1m", "3m", "5m", "15m", "30m", "1h", "2h", "4h", "8h", "12h", "1D", "3D", "1W", "1M").contains(
        payload["resolution"]
      ) &&
      listOf("mainnet", "testnet").contains(payload["environment"])
  }
}
