package app.tortemex

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import app.tortemex.bridge.NetworkAvailabilityCallback
import app.tortemex.bridge.PushNotifications
import channels.ChannelCallback
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import network.BundleParser
import push.PushHandler
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : FlutterFragmentActivity() {
    /**
     * Single-thread executor, so submitted tasks run one at a time in submission order; onDestroy
     * shuts it down, after which new submissions are rejected while already queued tasks still
     * finish.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the channel result for an open file pick until onActivityResult with request code 7301
     * answers it, or onDestroy answers it with null.
     */
    var pendingFileCallback: MethodChannel.Result? = null
    var pickedUri: Uri? = null
    @JvmField var chartChannel: MethodChannel? = null
    var networkCallback: NetworkAvailabilityCallback? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Look up the attached fragment and register plugins unless its engine came from a host
        var fragment: FlutterFragment? = flutterFragment
        if (fragment == null) {
            fragment = supportFragmentManager.findFragmentByTag("flutter_fragment") as FlutterFragment?
        }
        // Plugins are registered when no fragment is found or when the found fragment's engine did
        // not come from a host.
        if (fragment == null || !fragment.delegate.isFlutterEngineFromHost) GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)

        val push = MethodChannel(messenger, "app.hl-terminal/android_push")
        PushNotifications.messagingRegistry = push
        PushNotifications.channelsReady = false
        PushNotifications.createChannels(this)
        push.setMethodCallHandler(PushHandler(this, push))
        // The current intent is dispatched only after the push channel and its handler are in
        // place.
        PushNotifications.dispatchIntent(intent)

        val network = EventChannel(messenger, "app.hl-terminal/network")
        network.setStreamHandler(BundleParser(this))

        val timelapse = MethodChannel(messenger, "app.hl-terminal/chart_timelapse")
        chartChannel = timelapse
        timelapse.setMethodCallHandler(ChannelCallback(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picked file URI is handed back to the pending channel result
        if (requestCode == 7301) {
            pendingFileCallback?.let { callback ->
                pendingFileCallback = null
                // Any result other than RESULT_OK, such as a cancelled picker, stores null and
                // answers the channel with null.
                pickedUri = if (resultCode == RESULT_OK) data?.data else null
                callback.success(pickedUri?.toString())
            }
        }
    }

    override fun onDestroy() {
        // Clears the static push state so it no longer points at this activity's channel or
        // pending results once it is gone.
        PushNotifications.channelsReady = false
        PushNotifications.messagingRegistry = null
        PushNotifications.pendingCallback = null
        PushNotifications.pendingPermissionResult = null
        releaseNetworkCallback()
        // Answers an open file request with null so the Dart caller is not left waiting.
        pendingFileCallback?.success(null)
        pendingFileCallback = null
        worker.shutdown()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return the newest one.
        setIntent(intent)
        PushNotifications.dispatchIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Notification permission request
        if (requestCode == 7302) {
            // An empty grantResults array counts as denied, and only the first entry is checked.
            val granted = grantResults.isNotEmpty() && grantResults[DEFAULT_INDEX] == PackageManager.PERMISSION_GRANTED
            // Returns without action when no Dart call is waiting for the permission result.
            val callback = PushNotifications.pendingPermissionResult ?: return
            PushNotifications.pendingPermissionResult = null
            if (granted) {
                PushNotifications.registerFcm(this, callback)
            } else {
                callback.error("push-permission-required", "Enable Android notifications for alert delivery.", null)
            }
        }
    }

    fun releaseNetworkCallback() {
        networkCallback?.let {
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.unregisterNetworkCallback(it)
        }
        // Set to null even when nothing was registered, so calling this twice is harmless.
        networkCallback = null
    }

    companion object {
        const val DEFAULT_INDEX = 0

        /** Resolves [path] canonically and requires the result to lie inside [directory]. */
        @JvmStatic
        @Throws(IOException::class)
        fun resolveInside(directory: File, path: String): File {
            // Canonicalizing first resolves ".." and symlinks, so "dir/../x" is checked as the
            // location it really points to; the directory is canonicalized the same way.
            val file = File(path).canonicalFile
            // Appending the separator makes the directory itself and sibling names fail: with
            // directory /data/files, the path /data/files/../x resolves to /data/x, and
            // /data/files2/a does not start with "/data/files/", so both throw
            // IllegalArgumentException.
            require(file.path.startsWith(directory.canonicalPath + File.separator))
            return file
        }
    }
}
