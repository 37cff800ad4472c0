/*
 * Runs the chart_timelapse channel end to end through Host. A folder is picked with the tree
 * picker, or the pick is cancelled. A three-frame video and a zip archive are exported into the
 * picked folder. Each of a range of bad requests must end in the single chart-export-failed error,
 * with nothing left in the picked folder and no MP4 left in the cache.
 */
package app.tortemex

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChartExportTest {
  private val host = Host()
  private val data = host.activity.applicationInfo.dataDir
  /**
   * Exports read their frames and archives from this directory.
   */
  private val root = "$data/app_flutter/chart-timelapse"
  private val picked = File(data, "picked")
  private val failed = "error chart-export-failed Chart export failed."

  private fun pick() {
    host.run("call chart_timelapse pickDirectory")
    host.run("pick $picked")
  }

  /**
   * Opens the content URI that follows " success " in a reply and reads all of its bytes.
   */
  private fun document(reply: String) = host.activity.contentResolver.openInputStream(Uri.parse(reply.substringAfter(" success ")))!!.use { it.readBytes() }

  @Test
  fun pickDirectoryAnswersTheTreeUri() {
    // The call gets no reply until the picker returns.
    assertEquals(emptyList<String>(), host.run("call chart_timelapse pickDirectory"))
    val picker = shadowOf(host.activity).peekNextStartedActivityForResult()
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE to 7301, picker.intent.action to picker.requestCode)
    val reply = host.run("pick $picked").single()
    assertEquals("reply app.hl-terminal/chart_timelapse pickDirectory success ${host.activity.pickedUri}", reply)
    // The tree URI carries the picked path, encoded, after /tree/.
    assertEquals(picked.path, Uri.decode(reply.substringAfter("/tree/")))

    host.run("call chart_timelapse pickDirectory")
    // A cancelled pick answers null and clears the stored URI.
    assertEquals(listOf("reply app.hl-terminal/chart_timelapse pickDirectory success null"), host.run("pick cancel"))
    assertNull(host.activity.pickedUri)
  }

  @Test
  fun exportVideoEncodesTheFramesInNameOrder() {
    pick()
    // The frames are copied in reverse order to show that the export sorts them by name, not by
    // creation order.
    for (i in 3 downTo 1) host.run("copy examples/frames/frame-$i.png $root/chart-42/frame-$i.png")
    val output = host.run("call chart_timelapse exportVideo {\"fileName\":\"chart-42.mp4\",\"directory\":\"$root/chart-42\",\"speed\":2,\"jobId\":\"job-1\"}")
    // One progress event per frame comes before the reply, counting 1 to 3.
    assertEquals((1..3).map { "invoke app.hl-terminal/chart_timelapse exportProgress {jobId=job-1, stage=encoding, completed=$it, total=3}" }, output.take(3))
    // The device's encoder passes each 32 x 24 frame's YUV on: its first byte is the frame's luma.
    val video = document(output[3])
    // The installed test encoder copies its input, so the output is three frames of 1152 bytes
    // each.
    assertEquals(3 * 32 * 24 * 3 / 2, video.size)
    // The first byte of each 1152-byte block is that frame's first luma value, so these values
    // show the frame order.
    assertEquals(listOf(86, 110, 76), (0..2).map { video[it * 32 * 24 * 3 / 2].toInt() and 255 })
    assertEquals(listOf("chart-42.mp4"), picked.list()!!.toList())
    // No temporary MP4 is left in the cache after a successful export.
    assertEquals(emptyList<String>(), host.activity.cacheDir.list()!!.filter { it.endsWith(".mp4") })
  }

  @Test
  fun exportArchiveCopiesTheArchive() {
    pick()
    host.run("copy examples/chart-7.zip $root/chart-7.zip")
    val reply = host.run("call chart_timelapse exportArchive {\"fileName\":\"chart-7.zip\",\"source\":\"$root/chart-7.zip\"}").single()
    assertArrayEquals(File("examples/chart-7.zip").readBytes(), document(reply))
    // The document URI ends in the encoded path of the new file in the picked folder.
    assertEquals(File(picked, "chart-7.zip"), File(Uri.decode(reply.substringAfterLast("/document/"))))
  }

  @Test
  fun failedExportsAnswerTheOneErrorAndLeaveNothing() {
    host.run("copy examples/chart-7.zip $root/chart-7.zip")
    host.run("copy examples/frames/frame-1.png $root/chart-42/frame-1.png")
    val video = "{\"fileName\":\"chart-42.mp4\",\"directory\":\"$root/chart-42\",\"speed\":2}"
    val archive = "{\"fileName\":\"chart-7.zip\",\"source\":\"$root/chart-7.zip\"}"
    // No folder picked yet: the video is encoded, then the export fails.
    assertEquals("reply app.hl-terminal/chart_timelapse exportVideo $failed", host.run("call chart_timelapse exportVideo $video").last())
    pick()
    // chart-8.zip is made a directory, so reading it as the source fails.
    File("$root/chart-8.zip").mkdirs()
    // This real file lies outside the root and can only be reached through ../.
    File("$data/chart-9.zip").createNewFile()
    // Each request breaks one rule: a path in the name, a wrong extension, a source outside the
    // root or not in chart form, a missing speed, or a missing source.
    for ((method, arguments) in listOf(
      "exportVideo" to video.replace("chart-42.mp4", "a/b.mp4"),
      "exportVideo" to video.replace("chart-42.mp4", "chart.png"),
      "exportVideo" to video.replace("$root/chart-42", "$root/../chart-42"),
      "exportVideo" to video.replace("$root/chart-42", "$root/frames-42"),
      "exportVideo" to video.replace(",\"speed\":2", ""),
      "exportArchive" to archive.replace("$root/chart-7.zip", "$root/../chart-9.zip"),
      "exportArchive" to archive.replace("$root/chart-7.zip", "$root/chart-7.tar"),
      "exportArchive" to archive.replace(",\"source\":\"$root/chart-7.zip\"", ""),
      // Fails while copying, after the document was created.
      "exportArchive" to archive.replace("$root/chart-7.zip", "$root/chart-8.zip")
    )) {
      assertEquals(listOf("reply app.hl-terminal/chart_timelapse $method $failed"), host.run("call chart_timelapse $method $arguments"))
    }
    // None of the failures leaves a file in the picked folder, including the one whose document
    // had already been created.
    assertEquals(emptyList<String>(), picked.list()!!.toList())
    assertEquals(emptyList<String>(), host.activity.cacheDir.list()!!.filter { it.endsWith(".mp4") })
  }
}
