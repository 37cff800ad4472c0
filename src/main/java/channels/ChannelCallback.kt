/*
 * Handles chart_timelapse calls from Dart. pickDirectory parks the result on the activity and
 * opens the document-tree picker, which answers later. Both export methods run an ExportTask on
 * the activity's worker with the last picked URI; other methods get notImplemented.
 */
package channels

import android.content.Intent
import app.tortemex.MainActivity
import app.tortemex.bridge.ExportTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Method handler of the chart_timelapse channel: pickDirectory, exportVideo and exportArchive. */
class ChannelCallback(val activity: MainActivity) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "pickDirectory" -> {
        // Answered from MainActivity.onActivityResult.
        activity.pendingFileCallback = result
        // A second pickDirectory before the picker returns overwrites pendingFileCallback, so only
        // the latest caller is answered.
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7301)
      }
      "exportVideo", "exportArchive" -> activity.worker.execute(ExportTask(activity, call, activity.pickedUri, result, 0))
      else -> result.notImplemented()
    }
  }
}
