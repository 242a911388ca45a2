package expo.modules.clockwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import androidx.core.content.edit

import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Shows the string stored under "data" in its preferences file in each placed widget.
abstract class WidgetProvider(private val store: String) : AppWidgetProvider() {
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    val views = RemoteViews(context.packageName, R.layout.widget)
    views.setTextViewText(R.id.text, text(context))
    manager.updateAppWidget(ids, views)
  }

  open fun text(context: Context) =
    context.getSharedPreferences(store, Context.MODE_PRIVATE).getString("data", null) ?: ""

  // Not by broadcast, which would reach the other provider's widgets too.
  fun redraw(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, javaClass)))
  }
}

class ClockWidgetProvider : WidgetProvider("tf_clock_widget") {
  companion object {
    fun requestUpdate(context: Context) = ClockWidgetProvider().redraw(context)
  }
}

class TogetherWidgetProvider : WidgetProvider("tf_together_widget") {
  override fun text(context: Context) =
    super.text(context) + (MeetupDayReceiver.daysLeft(context)?.let { "\n$it" } ?: "")

  companion object {
    fun requestUpdate(context: Context) = TogetherWidgetProvider().redraw(context)
  }
}

// Keeps the meetup day; a change of date, clock or time zone redraws the day count.
class MeetupDayReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) =
    TogetherWidgetProvider.requestUpdate(context)

  companion object {
    fun cacheDay(context: Context, day: String?) {
      context.getSharedPreferences("tf_meetup_day", Context.MODE_PRIVATE)
        .edit { if (day == null) remove("day") else putString("day", day) }
      TogetherWidgetProvider.requestUpdate(context)
    }

    // Whole days from today until the ISO yyyy-MM-dd day, or null without one.
    fun daysLeft(context: Context) =
      context.getSharedPreferences("tf_meetup_day", Context.MODE_PRIVATE).getString("day", null)
        ?.let { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(it)) }
  }
}
