/*
 * Home-screen widget that lists up to four events which have not yet ended, read from JSON in the
 * planner_widget preferences. The plugin stores that JSON with saveItems and calls refreshWidgets,
 * while the system calls onUpdate; both rebuild the same RemoteViews through buildViews.
 * buildViews sorts the events by start, fills one row per event with time, colour stripe, title
 * and a relative label, and hides unused rows. Tapping the header button opens the app, and
 * tapping a row opens it with event:<uid>.
 */
package online.telletia.planner.alarms;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlannerWidget extends AppWidgetProvider {
    /**
     * Supplies Russian month and weekday names for the date labels.
     */
    private static final Locale russianLocale = new Locale("ru");
    /**
     * Row n uses index n of all five arrays, so the arrays must stay the same length;
     * ROW_IDS.length sets how many events can show.
     */
    private static final int[] ROW_IDS = {
            R.id.widgetRow0, R.id.widgetRow1, R.id.widgetRow2, R.id.widgetRow3 };
    private static final int[] TIME_IDS = {
            R.id.widgetTime0, R.id.widgetTime1, R.id.widgetTime2, R.id.widgetTime3 };
    private static final int[] STRIPE_IDS = {
            R.id.widgetStripe0, R.id.widgetStripe1, R.id.widgetStripe2, R.id.widgetStripe3 };
    private static final int[] TITLE_IDS = {
            R.id.widgetTitle0, R.id.widgetTitle1, R.id.widgetTitle2, R.id.widgetTitle3 };
    private static final int[] SUB_IDS = {
            R.id.widgetSub0, R.id.widgetSub1, R.id.widgetSub2, R.id.widgetSub3 };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context));
        }
    }

    private static int compareByStart(WidgetEvent first, WidgetEvent second) {
        return Long.compare(first.start, second.start);
    }

    /**
     * Rebuilds the whole widget from the current time and the stored items, re-reading preferences
     * on every redraw.
     */
    private static RemoteViews buildViews(Context context) {
        long now = System.currentTimeMillis();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_planner);
        List<WidgetEvent> items = loadItems(context, now);

        views.setTextViewText(R.id.widgetDate, "Сегодня, " + new SimpleDateFormat("d MMMM", russianLocale).format(new Date(now)));

        // An empty open value opens the app with no target. Request code 9100 belongs to this
        // button and rows use 9101 to 9104, which keeps their PendingIntents apart because
        // PendingIntent matching ignores extras.
        Intent openIntent = AlarmReceiver.buildOpenAppIntent(context, "");
        if (openIntent != null) {
            views.setOnClickPendingIntent(
                    R.id.widgetOpenButton,
                    PendingIntent.getActivity(context, 9100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        if (items.isEmpty()) {
            views.setViewVisibility(R.id.widgetEmpty, View.VISIBLE);
            views.setTextViewText(R.id.widgetEmpty, "Ближайших дел нет");
        } else {
            views.setViewVisibility(R.id.widgetEmpty, View.GONE);
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", russianLocale);

        // Rows past the number of events are hidden, and events after the fourth are not shown.
        for (int index = 0; index < ROW_IDS.length; index++) {
            if (index >= items.size()) {
                views.setViewVisibility(ROW_IDS[index], View.GONE);
            } else {
                WidgetEvent item = items.get(index);
                views.setViewVisibility(ROW_IDS[index], View.VISIBLE);
                // All-day events show "день" instead of a clock time.
                views.setTextViewText(TIME_IDS[index], item.allDay ? "день" : timeFormat.format(new Date(item.start)));
                // Tints the stripe by calling setColorFilter with the event's ARGB colour.
                views.setInt(STRIPE_IDS[index], "setColorFilter", item.color);
                views.setTextViewText(TITLE_IDS[index], item.title);
                views.setTextViewText(
                        SUB_IDS[index],
                        relativeLabel(item, now) + (item.area.isEmpty() ? "" : " · " + item.area));

                Intent intent = AlarmReceiver.buildOpenAppIntent(context, "event:" + item.uid);
                if (intent != null) {
                    views.setOnClickPendingIntent(
                            ROW_IDS[index],
                            PendingIntent.getActivity(context, 9101 + index, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }
        }

        return views;
    }

    /**
     * Compares calendar days in the default time zone, so two times an hour apart across midnight
     * count as different days.
     */
    private static boolean isSameDay(long firstTime, long secondTime) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(firstTime);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(secondTime);

        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * commit writes synchronously, so a refreshWidgets right after this reads the new list.
     */
    static void saveItems(Context context, String rawJson) {
        context.getSharedPreferences("planner_widget", Context.MODE_PRIVATE).edit().putString("items", rawJson).commit();
    }

    private static List<WidgetEvent> loadItems(Context context, long now) {
        List<WidgetEvent> result = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(
                    context.getSharedPreferences("planner_widget", Context.MODE_PRIVATE).getString("items", "[]"));

            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                WidgetEvent item = new WidgetEvent();
                item.uid = object.optString("uid");
                item.title = object.optString("title");
                item.area = object.optString("area");
                // Missing numbers read as 0, so an event without an end counts as already over and
                // is dropped.
                item.start = object.optLong("start");
                item.end = object.optLong("end");
                item.allDay = object.optBoolean("allDay");

                try {
                    // A missing or unparseable colour falls back to #5b5bd6.
                    item.color = Color.parseColor(object.optString("color", "#5b5bd6"));
                } catch (Exception e) {
                    item.color = Color.parseColor("#5b5bd6");
                }

                // Keeps only events that are running or upcoming.
                if (item.end > now) result.add(item);
            }
        } catch (Exception ignore) {
            // виджет покажет то, что успел прочитать
        }

        result.sort(PlannerWidget::compareByStart);
        return result;
    }

    static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Redraws every placed instance of this widget; with none placed, nothing happens.
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, PlannerWidget.class));

        for (int widgetId : widgetIds) {
            manager.updateAppWidget(widgetId, buildViews(context));
        }
    }

    /**
     * Label under the title: "сейчас" while running, time until start on the same day, "сегодня"
     * for an all-day event today, "завтра" for tomorrow, otherwise the weekday and date.
     */
    private static String relativeLabel(WidgetEvent item, long now) {
        if (now >= item.start && now < item.end) return "сейчас";

        // Rounds to the nearest minute, so 90 seconds ahead gives 2.
        long minutes = Math.round((item.start - now) / 60000d);

        if (isSameDay(item.start, now)) {
            if (item.allDay) return "сегодня";
            // Under an hour, 40 gives "через 40 мин".
            if (minutes < 60) return "через " + minutes + " мин";
            // 95 minutes gives 1 hour with remainder 35, so "через 1 ч 35 мин"; 120 gives "через 2
            // ч" with no minutes part.
            long hours = minutes / 60;
            long remainder = minutes % 60;
            return "через " + hours + " ч" + (remainder > 0 ? " " + remainder + " мин" : "");
        }

        // Adds exactly 24 hours before comparing days, so a start on the next calendar day gets
        // "завтра".
        if (isSameDay(item.start, now + 24L * 60 * 60 * 1000)) return "завтра";
        return new SimpleDateFormat("EE, d MMM", russianLocale).format(new Date(item.start));
    }

    private static final class WidgetEvent {
        String uid;
        String title;
        String area;
        long start;
        long end;
        boolean allDay;
        int color;
    }
}
