// Stands in for the camera, a video track that hands each added sink the frames given to it,
// and for Android's YuvImage JPEG encoder, which Robolectric lacks.
package camera

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.YuvImage

import java.io.OutputStream
import java.nio.ByteBuffer

import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

class CameraTrack : VideoTrack(1L) {
  val sinks = mutableListOf<VideoSink>()

  override fun addSink(sink: VideoSink) { sinks += sink }

  override fun removeSink(sink: VideoSink) { sinks -= sink }

  // Sends a grey frame whose brightness at (x, y) is luma(x, y).
  fun send(width: Int, height: Int, rotation: Int, luma: (Int, Int) -> Int) {
    val plane = { size: Int, value: (Int) -> Int ->
      ByteBuffer.allocateDirect(size).put(ByteArray(size) { value(it).toByte() }).rewind()
    }
    val grey = plane(width * height / 4) { 128 }
    val y = plane(width * height) { luma(it % width, it / width) }
    val i420 = JavaI420Buffer.wrap(width, height, y, width, grey, width / 2, grey, width / 2, null)
    val frame = VideoFrame(i420, rotation, 0)
    sinks.forEach { it.onFrame(frame) }
  }
}

@Implements(YuvImage::class)
class ShadowYuvImage {
  @RealObject lateinit var image: YuvImage

  // The caller always asks for the whole image.
  @Implementation
  fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
    val (w, h) = image.width to image.height
    val byte = { i: Int -> image.yuvData[i].toInt() and 0xff }
    val pixels = IntArray(w * h) { i ->
      // each V, U pair after the Y plane covers a 2x2 block
      val vu = w * h + i / w / 2 * w + i % w / 2 * 2
      val (v, u) = byte(vu) - 128 to byte(vu + 1) - 128
      val c = { d: Double -> (byte(i) + d).toInt().coerceIn(0, 255) }
      Color.rgb(c(1.402 * v), c(-0.344 * u - 0.714 * v), c(1.772 * u))
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
      .compress(Bitmap.CompressFormat.JPEG, quality, stream)
  }
}
