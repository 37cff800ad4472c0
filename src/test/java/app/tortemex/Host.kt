/*
 * Runs each script line as one device or Dart action on a Robolectric-run MainActivity. After each
 * line it settles the worker and the main looper, then reports only what is new since the previous
 * line. Three counters track how much of Dart's log, the posted notifications and the server's
 * registrations was already reported. Without a server, no registration lines are produced.
 */
package app.tortemex

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import com.google.firebase.messaging.RemoteMessage
import device.AndroidKeyStoreProvider
import device.FolderDocumentsProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetwork
import server.AlertsServer
import java.io.File

/**
 * The device and Dart around MainActivity, driven by script lines (see the README): installs the
 * keystore provider, the documents provider and an H.264 encoder, starts MainActivity, and returns
 * for each line the replies, events, notifications, registrations and job results it led to.
 */
class Host(private val server: AlertsServer? = null) {
  /**
   * The keystore and documents providers and the encoder are installed before the activity is set
   * up.
   */
  val controller = run {
    AndroidKeyStoreProvider.install()
    val info = ProviderInfo().apply {
      authority = DOCUMENTS
      exported = true
      grantUriPermissions = true
      readPermission = Manifest.permission.MANAGE_DOCUMENTS
      writePermission = Manifest.permission.MANAGE_DOCUMENTS
    }
    // The provider is created under the external-storage documents authority, the same authority
    // that pick uses to build tree URIs.
    Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
    // The device's encoder hands each frame's bytes on as its output.
    ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }
  val activity: MainActivity get() = controller.get()
  val dart get() = activity.engine.dartExecutor.binaryMessenger
  val notifications get() = (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications
  /**
   * The messaging service is built on first use, so hosts that never get push messages never
   * create it.
   */
  private val messaging by lazy { Robolectric.buildService(TerminalMessagingService::class.java).create().get() }
  private var seen = 0
  private var shownNotifications = 0
  private var shownRegistrations = 0

  fun run(script: String): List<String> {
    val dataDir = activity.applicationInfo.dataDir
    // Any $DATA in a line becomes the app's data directory.
    val line = script.replace("\$DATA", dataDir).trim()
    // Splitting stops at three parts: command, first argument, and the rest kept whole, so JSON
    // arguments with spaces stay intact.
    val words = line.split(Regex("\\s+"), 3)
    val argument = words.getOrNull(1) ?: ""
    val out = mutableListOf<String>()
    when (words[0]) {
      "call" -> dart.call(CHANNEL + argument, words[2].substringBefore(' '), words[2].substringAfter(' ', "").let {
        // A blank rest means the call has no arguments; otherwise the JSON becomes a map.
        if (it.isBlank()) null else toMap(JSONObject(it))
      })
      "listen" -> dart.listen(CHANNEL + argument)
      "cancel" -> dart.cancel(CHANNEL + argument)
      "permission" -> {
        val request = shadowOf(activity).lastRequestedPermission
        val granted = argument == "grant"
        // The permissions are granted on the application before the callback runs, so later
        // permission checks see them.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
          IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
      }
      "pick" -> {
        val picker = shadowOf(activity).nextStartedActivityForResult
        val data = if (argument == "cancel") null else Intent().setData(
          DocumentsContract.buildTreeDocumentUri(DOCUMENTS, File(argument).apply { mkdirs() }.absolutePath))
        shadowOf(activity).receiveResult(picker.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
      }
      "fcm-message" -> {
        val json = JSONObject(line.substringAfter(' '))
        val bundle = Bundle()
        for (key in json.keys()) {
          (json.get(key) as? String)?.let { bundle.putString(if (key == "title" || key == "body") "gcm.notification.$key" else key, it) }
        }
        messaging.onMessageReceived(RemoteMessage(bundle))
      }
      "fcm-token" -> messaging.onNewToken(argument)
      "tap" -> controller.newIntent(shadowOf(notifications.maxBy { it.postTime }.notification.contentIntent).savedIntent)
      "network" -> shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.toList()
        .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
      "job" -> out += runJob()
      "copy" -> File(argument).copyTo(File(words[2]).let { if (it.isAbsolute) it else File(dataDir, words[2]) }, true)
      else -> out += "unknown command: $line"
    }
    settle()
    // New Dart lines are inserted ahead of any job output from this line.
    out.addAll(0, dart.log.drop(seen))
    seen = dart.log.size
    val posted = notifications
    // Only notifications posted since the last line are reported, each with its tag, channel,
    // title, text and big text.
    posted.drop(shownNotifications).forEach {
      val extras = it.notification.extras
      out += "notification ${it.tag} ${it.notification.channelId} title=${extras.getString("android.title")} " +
        "body=${extras.getCharSequence("android.text")} bigText=${extras.getCharSequence("android.bigText")}"
    }
    shownNotifications = posted.size
    server?.registrations?.drop(shownRegistrations)?.forEach { out += "registration $it" }
    // Without a server this count stays 0.
    shownRegistrations = server?.registrations?.size ?: 0
    return out
  }

  /** Runs PushRegistrationJob as the system would and waits for it to finish. */
  private fun runJob(): String {
    // scheduled tells whether job 7412 was pending before this run.
    val scheduled = activity.getSystemService(JobScheduler::class.java)!!.getPendingJob(7412) != null
    val service = Robolectric.buildService(PushRegistrationJob::class.java).create().get()
    // Reflection picks the 13-argument JobParameters constructor and builds parameters for job id
    // 7412.
    val parameters = JobParameters::class.java.declaredConstructors.first { it.parameterCount == 13 }
      .newInstance(null, null, 7412, null, null, null, 0, false, false, false, null, null, null) as JobParameters
    service.onStartJob(parameters)
    // Waits until an empty task on the job's executor has run.
    service.executor.submit {}.get()
    val job = shadowOf(service)
    return "job scheduled=$scheduled finished=${job.isJobFinished} reschedule=${job.isRescheduleNeeded}"
  }

  /** Lets the background work and the main looper run until they are idle. */
  fun settle() {
    // Two rounds are run because work on one side can post more work to the other.
    repeat(2) {
      // This is skipped once the worker is shut down, as it is after destroy.
      if (!activity.worker.isShutdown) activity.worker.submit {}.get()
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  companion object {
    const val CHANNEL = "app.hl-terminal/"
    const val DOCUMENTS = "com.android.externalstorage.documents"

    fun toMap(json: JSONObject): Map<String, Any?> =
      json.keys().asSequence().associateWith { key -> json.get(key).takeUnless { it == JSONObject.NULL } }
  }
}
