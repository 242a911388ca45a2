/*
 * Exposes an async grab function that finds a video track through the React Native WebRTC module,
 * attaches a one-shot sink and resolves with a file URI. An AtomicBoolean shared by the sink
 * callback and a delayed timeout decides which one settles the promise. The encode thread repacks
 * the frame as NV21, compresses it through YuvImage and rebuilds a rotated, optionally mirrored
 * Bitmap. Either outcome removes the sink through the main-looper handler.
 */
package webrtc.framegrab

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.ReactContext
import com.oney.WebRTCModule.WebRTCModule

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack

// Grabs a single frame from a WebRTC video track and saves it as a JPEG in the
// cache directory; the promise resolves with the file's URI.
class FrameGrabModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("FrameGrab")

    AsyncFunction("grab") { trackId: String, mirrored: Boolean, promise: Promise ->
      val context = appContext.reactContext as? ReactContext
      if (context == null) {
        promise.reject(CodedException("no_context", "App isn't ready", null))
        return@AsyncFunction
      }
      val webrtc = context.getNativeModule(WebRTCModule::class.java)
      if (webrtc == null) {
        promise.reject(CodedException("no_webrtc", "Camera isn't available", null))
        return@AsyncFunction
      }
      // A track of another type fails the safe cast and is rejected the same as a missing one.
      val track = webrtc.getTrack(-1, trackId) as? VideoTrack
      if (track == null) {
        promise.reject(CodedException("no_track", "Camera isn't on", null))
        return@AsyncFunction
      }

      val taken = AtomicBoolean(false)
      val handler = Handler(Looper.getMainLooper())
      // lateinit lets removeSink capture the sink before assignment; it is read only inside the
      // posted runnable.
      lateinit var sink: VideoSink
      // removes the sink on the main looper
      val removeSink = {
        handler.post {
          runCatching { track.removeSink(sink) }
        }
      }
      sink = VideoSink { frame ->
        if (!taken.compareAndSet(false, true)) return@VideoSink
        // keep the frame alive while a worker thread encodes it
        frame.retain()
        // Encoding runs off the delivery thread; later frames are dropped by the flag check.
        Thread {
          try {
            val file = File(context.cacheDir, "booth-${System.currentTimeMillis()}.jpg")
            file.outputStream().use { out ->
              frameToBitmap(frame, mirrored).compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            promise.resolve(Uri.fromFile(file).toString())
          } catch (e: Throwable) {
            promise.reject(CodedException("grab_failed", e.message ?: "Couldn't take the photo", e))
          } finally {
            // This release pairs with the retain above and runs on success or failure.
            frame.release()
            removeSink()
          }
        }.start()
      }

      track.addSink(sink)

      // give up if no frame arrives within 3 seconds
      handler.postDelayed({
        // If the sink already claimed a frame, the flag is set and the promise is left to the
        // encode thread.
        if (taken.compareAndSet(false, true)) {
          removeSink()
          promise.reject(CodedException("no_frame", "The camera didn't send a picture", null))
        }
      }, 3_000)
    }
  }

  // Packs the frame as NV21, encodes it as JPEG and applies rotation and mirroring.
  private fun frameToBitmap(frame: VideoFrame, mirrored: Boolean): Bitmap {
    val i420 = frame.buffer.toI420() ?: throw IllegalStateException("no frame data")
    try {
      val w = i420.width
      val h = i420.height
      // Full Y plane plus interleaved V/U at quarter resolution: 640x480 needs 307200 + 153600 =
      // 460800 bytes.
      val nv21 = ByteArray(w * h * 3 / 2)

      val yPlane = i420.dataY
      val uPlane = i420.dataU
      val vPlane = i420.dataV

      var offset = 0
      for (row in 0 until h) {
        // Rows are copied one by one because strideY can exceed the width.
        yPlane.position(row * i420.strideY)
        yPlane.get(nv21, offset, w)
        offset += w
      }
      for (row in 0 until h / 2) {
        for (col in 0 until w / 2) {
          nv21[offset++] = vPlane.get(row * i420.strideV + col) // V first for NV21
          nv21[offset++] = uPlane.get(row * i420.strideU + col)
        }
      }

      val jpeg = ByteArrayOutputStream()
      YuvImage(nv21, ImageFormat.NV21, w, h, null)
        .compressToJpeg(Rect(0, 0, w, h), 95, jpeg)
      val upright = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())

      val matrix = Matrix().apply {
        // Rotation comes first, so the flip acts on the rotated image.
        postRotate(frame.rotation.toFloat())
        if (mirrored) postScale(-1f, 1f)
      }
      return Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, matrix, true)
    } finally {
      // Releases the I420 copy even if conversion throws; the frame is released by the caller.
      i420.release()
    }
  }
}
