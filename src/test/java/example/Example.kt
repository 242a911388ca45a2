/*
 * Drives the widget and frame-grab modules by function name, as their JavaScript callers would,
 * against a Robolectric launcher and a fake camera track. Host builds one context whose WebRTC
 * module maps track id "front" to the camera, loads both module definitions into it and places one
 * widget per provider. Tests read each widget's text back, or send a frame after starting a grab,
 * since only sinks already added receive it.
 */
package example

import android.appwidget.AppWidgetManager.*
import android.content.*
import android.graphics.*
import android.os.Looper
import android.widget.TextView
import androidx.core.content.edit
import camera.CameraTrack
import com.facebook.react.bridge.ReactContext
import com.oney.WebRTCModule.WebRTCModule
import expo.modules.clockwidget.*
import expo.modules.kotlin.*
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.*
import java.io.File
import java.net.URI
import java.time.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import webrtc.framegrab.FrameGrabModule

// The host's part: React Native, Expo, and a launcher with two widgets.
@RunWith(RobolectricTestRunner::class)
open class Host {
  val camera = CameraTrack()
  val app = RuntimeEnvironment.getApplication()
  val context = ReactContext(app, WebRTCModule(mapOf("front" to camera)))
  val launcher = Shadows.shadowOf(getInstance(context))
  val clock = load(ClockWidgetModule())
  val frameGrab = load(FrameGrabModule())
  /**
   * One id per provider in this order, so shown()[0] is the clock widget and shown()[1] the
   * together widget.
   */
  val widgets = listOf(ClockWidgetProvider::class.java, TogetherWidgetProvider::class.java)
    .map { launcher.createWidget(it, R.layout.widget) }

  /**
   * A null context lets a test see a module with no React context at all.
   */
  fun load(module: Module, context: Context? = this.context) =
    module.apply { appContext = AppContext(context) }.definition()

  fun shown() = widgets.map { (launcher.getViewFor(it) as TextView).text.toString() }

  // The JPEG in the cache dir that a grab's promise resolved with.
  fun photo(promise: Any?) = File(URI((promise as Promise).get() as String))
    .also { check(it.parentFile == context.cacheDir) }.readBytes()
    .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}

// Calls each function by its name, as the app's JavaScript does: mvn -B test -Dtest=Example
class Example : Host() {
  @Test fun run() {
    launcher.setRequestPinAppWidgetSupported(true)
    clock.call("setData", "Sam 9:41")
    clock.call("setTogether", "Sam & Alex")
    clock.call("setMeetupDay", LocalDate.now().plusDays(12).toString())
    println(listOf("count", "requestPin", "requestPinTogether").associateWith { clock.call(it) })
    println("widgets show: ${shown()}")
    val promise = frameGrab.call("grab", "front", true)
    // Rotated 90 degrees, the 64x48 frame prints as 48x64.
    camera.send(64, 48, 90) { x, _ -> x * 4 }
    println("grab: ${photo(promise).run { "${width}x$height" }} JPEG")
  }
}

class ClockWidgetModuleTest : Host() {
  @Test fun setDataAndSetTogether() {
    clock.call("setData", "9:41")
    clock.call("setTogether", "Sam")
    assertEquals(listOf("9:41", "Sam"), shown())
    // A null value clears the stored text, so the widget shows an empty string.
    clock.call("setData", null)
    assertEquals(listOf("", "Sam"), shown())
  }

  @Test fun launcherUpdate() {
    context.getSharedPreferences("tf_clock_widget", Context.MODE_PRIVATE).edit { putString("data", "9:41") }
    // Calling onUpdate as the launcher would shows the provider reading preferences itself.
    ClockWidgetProvider().onUpdate(context, getInstance(context), intArrayOf(widgets[0]))
    assertEquals("9:41", shown()[0])
  }

  @Test fun setMeetupDayAndDateChange() {
    clock.call("setMeetupDay", LocalDate.now().plusDays(3).toString())
    // No together text is set here, so only the newline and day count show.
    assertEquals("\n3", shown()[1])
    context.getSharedPreferences("tf_meetup_day", Context.MODE_PRIVATE).edit { putString("day", LocalDate.now().plusDays(2).toString()) }
    context.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
    // The broadcast is delivered only when the main looper runs; the redraw then reads the two-day
    // value written above.
    Shadows.shadowOf(Looper.getMainLooper()).idle()
    assertEquals("\n2", shown()[1])
    clock.call("setMeetupDay", null)
    assertEquals("", shown()[1])
  }

  @Test fun requestPinAndCount() {
    val calls = listOf("requestPin", "requestPinTogether", "count")
    // With two widgets placed, count is 1, matching the single clock widget; once pinning is
    // supported, a clock pin raises it to 2.
    assertEquals(listOf(false, false, 1), calls.map { clock.call(it) })
    launcher.setRequestPinAppWidgetSupported(true)
    assertEquals(listOf(true, true, 2), calls.map { clock.call(it) })
    assertEquals(listOf(false, false, 0), calls.map { load(ClockWidgetModule(), null).call(it) })
  }
}

class FrameGrabModuleTest : Host() {
  @Test fun grab() {
    for (mirrored in listOf(false, true)) {
      val promise = frameGrab.call("grab", "front", mirrored)
      // the bright top-left quarter turns to the top right
      camera.send(64, 32, 90) { x, y -> if (x < 32 && y < 16) 235 else 16 }
      val photo = photo(promise)
      assertEquals(listOf(32, 64), listOf(photo.width, photo.height))
      // In the 32x64 photo, (28, 4) comes from frame pixel (4, 3), inside the bright quarter;
      // mirroring moves it to x 4. Grey chroma keeps red equal to luma, 235 or 16.
      assertEquals(listOf(mirrored, !mirrored), listOf(4, 28).map { Color.red(photo.getPixel(it, 4)) > 128 })
    }
  }

  @Test fun grabRejections() {
    // Each try fails at a different step: no React context, no WebRTC module, unknown track id, a
    // track that never sends a frame.
    val tries = listOf(app to "front", ReactContext(app) to "front", context to "back", context to "front")
    val promises = tries.map { (context, track) -> load(FrameGrabModule(), context).call("grab", track, false) }
    // Three seconds of looper time let the frameless grab reject with no_frame.
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    val codes = promises.map { (it as Promise).handle { _, e -> (e as CodedException).code }.get() }
    assertEquals(listOf("no_context", "no_webrtc", "no_track", "no_frame"), codes)
    assertTrue(camera.sinks.isEmpty())
  }
}
