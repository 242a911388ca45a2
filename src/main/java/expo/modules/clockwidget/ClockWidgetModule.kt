package expo.modules.clockwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build

import androidx.core.content.edit

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ClockWidgetModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ClockWidget")

    // Stores the clock widget's data string (or clears it on null) and asks the
    // provider to redraw the placed clock widgets.
    Function("setData") { data: String? ->
      val ctx = appContext.reactContext ?: return@Function
      ctx.getSharedPreferences("tf_clock_widget", Context.MODE_PRIVATE)
        .edit { if (data == null) remove("data") else putString("data", data) }
      // The edit is applied in memory before this call, so a same-process read already sees the
      // new value while the disk write may still be pending.
      ClockWidgetProvider.requestUpdate(ctx)
    }

    // Asks the launcher to pin a clock widget (Android 8.0+). Returns false when
    // there is no context or the launcher does not support pinning.
    Function("requestPin") {
      val ctx = appContext.reactContext ?: return@Function false
      // requestPinAppWidget exists only from API 26, so older devices get false without calling
      // it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = AppWidgetManager.getInstance(ctx)
        if (manager.isRequestPinAppWidgetSupported) {
          // True means the launcher accepted the request, not that the user placed the widget.
          // With a null callback nothing reports placement.
          manager.requestPinAppWidget(
            ComponentName(ctx, ClockWidgetProvider::class.java), null, null
          )
        } else false
      } else false
    }

    // Same as setData, for the together widget.
    Function("setTogether") { data: String? ->
      val ctx = appContext.reactContext ?: return@Function
      ctx.getSharedPreferences("tf_together_widget", Context.MODE_PRIVATE)
        .edit { if (data == null) remove("data") else putString("data", data) }
      TogetherWidgetProvider.requestUpdate(ctx)
    }

    // Same as requestPin, for the together widget.
    Function("requestPinTogether") {
      val ctx = appContext.reactContext ?: return@Function false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = AppWidgetManager.getInstance(ctx)
        if (manager.isRequestPinAppWidgetSupported) {
          manager.requestPinAppWidget(
            ComponentName(ctx, TogetherWidgetProvider::class.java), null, null
          )
        } else false
      } else false
    }

    // Passes the meetup day string on to MeetupDayReceiver.
    Function("setMeetupDay") { day: String? ->
      val ctx = appContext.reactContext ?: return@Function
      MeetupDayReceiver.cacheDay(ctx, day)
    }

    // Number of placed clock widgets.
    Function("count") {
      val ctx = appContext.reactContext ?: return@Function 0
      // Counts clock widgets only; together widgets are not included.
      AppWidgetManager.getInstance(ctx)
        .getAppWidgetIds(ComponentName(ctx, ClockWidgetProvider::class.java))
        .size
    }
  }
}
