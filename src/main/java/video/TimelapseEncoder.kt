/*
 * Turns a directory of still images into an H.264 MP4 in the app cache. Each image is decoded,
 * scaled to the first image's even-cropped size, converted to planar YUV and queued into a
 * MediaCodec encoder, whose output buffers go to a single MediaMuxer track. One loop feeds input
 * and drains output with 10 ms timeouts until the encoder reports end of stream. On any exception
 * the partial file is deleted; the codec and muxer are released either way.
 */
package video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException

object TimelapseEncoder {
  private const val MIME = "video/avc"
  private const val FRAME_RATE = 30
  private const val TIMEOUT_US = 10_000L

  /**
   * Encodes the frame images of [directory], in name order, as H.264 in an MP4 file in the cache
   * directory. Frame i is shown at i / (30 x [speed]) seconds; [progress] gets (frames done, total)
   * after each frame.
   */
  @JvmStatic
  fun encodeVideo(context: Context, directory: File, speed: Double, progress: (Int, Int) -> Unit): File {
    // Only png, jpg, jpeg and webp files count, with the extension compared in lower case. A null
    // listing becomes empty and fails the require below.
    val frames = directory.listFiles { file -> file.isFile && file.extension.lowercase() in setOf("png", "jpg", "jpeg", "webp") }
      .orEmpty().sortedBy { it.name }
    require(frames.isNotEmpty() && speed > 0)
    // The first image fixes the output size; every later frame is scaled to it.
    val first = decode(frames[0])
    // YUV 4:2:0 needs even sides.
    val width = first.width and 1.inv()
    // Clearing bit 0 rounds each side down to even, so 33 x 25 becomes 32 x 24. A 1-pixel side
    // becomes 0 and fails the next check.
    val height = first.height and 1.inv()
    require(width > 0 && height > 0)
    val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
      // The bit rate is 4 bits per pixel per second, e.g. 3072 for 32 x 24.
      setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
      setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }
    val output = File.createTempFile("timelapse", ".mp4", context.cacheDir)
    val codec = MediaCodec.createEncoderByType(MIME)
    val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      val info = MediaCodec.BufferInfo()
      var track = -1
      var next = 0
      var ended = false
      while (!ended) {
        // next runs one past the last frame, so one extra input buffer carries the end-of-stream
        // flag.
        if (next <= frames.size) {
          val index = codec.dequeueInputBuffer(TIMEOUT_US)
          if (index >= 0) {
            // With speed 2, frame 3 is at 3 000 000 / 60 = 50 000 us; a higher speed packs the
            // frames closer together.
            val presentationUs = (next * 1_000_000L / (FRAME_RATE * speed)).toLong()
            if (next == frames.size) {
              codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            } else {
              // Frame 0 reuses the bitmap that was already decoded for sizing.
              val yuv = toYuv(Bitmap.createScaledBitmap(if (next == 0) first else decode(frames[next]), width, height, true))
              codec.getInputBuffer(index)!!.apply { clear() }.put(yuv)
              codec.queueInputBuffer(index, 0, yuv.size, presentationUs, 0)
              progress(next + 1, frames.size)
            }
            next++
          }
        }
        val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
        // A track can be added only once the encoder announces its output format, and the muxer
        // must be started before any sample is written.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          track = muxer.addTrack(codec.outputFormat)
          muxer.start()
        } else if (index >= 0) {
          // Empty buffers and codec-config buffers are not written as samples.
          if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
            muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
          }
          codec.releaseOutputBuffer(index, false)
          // The loop ends only on the output buffer that carries the end-of-stream flag, not when
          // input runs out.
          ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        }
      }
      muxer.stop()
      return output
    } catch (e: Exception) {
      output.delete()
      throw e
    } finally {
      codec.release()
      muxer.release()
    }
  }

  private fun decode(file: File): Bitmap =
    BitmapFactory.decodeFile(file.path) ?: throw IOException("Not an image: ${file.name}")

  /** The bitmap's pixels as planar YUV 4:2:0 (I420), BT.601. */
  private fun toYuv(bitmap: Bitmap): ByteArray {
    val width = bitmap.width
    val height = bitmap.height
    val argb = IntArray(width * height)
    bitmap.getPixels(argb, 0, width, 0, 0, width, height)
    // Y takes w x h bytes and U and V a quarter each, so 32 x 24 gives 768 + 192 + 192 = 1152
    // bytes.
    val yuv = ByteArray(width * height * 3 / 2)
    val uBase = width * height
    val vBase = uBase + uBase / 4
    for (y in 0 until height) {
      for (x in 0 until width) {
        val color = argb[y * width + x]
        val r = color shr 16 and 255
        val g = color shr 8 and 255
        val b = color and 255
        // This is limited-range integer luma. White (255, 255, 255) gives (220 x 255 + 128) >> 8 =
        // 219, plus 16 is 235.
        yuv[y * width + x] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
        // Chroma comes from the top-left pixel of each 2 x 2 block; it is not averaged.
        if (y % 2 == 0 && x % 2 == 0) {
          // The index is in the quarter-size planes. With width 32, pixel (4, 2) maps to 1 x 16 +
          // 2 = 18.
          val i = y / 2 * (width / 2) + x / 2
          yuv[uBase + i] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
          yuv[vBase + i] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
        }
      }
    }
    return yuv
  }
}
