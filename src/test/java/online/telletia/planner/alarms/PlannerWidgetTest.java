/*
 * Checks the planner's home-screen widget under Robolectric. In the first test, a page call hands
 * the widget a JSON list of items, and the test reads back the labels, stripe colours, visibility
 * and tap intents of its rows. In the second test, jobs and items are saved straight into storage,
 * the boot broadcast is sent, and the test checks that the earliest alarm is scheduled again and
 * the widget is redrawn. Every test must call place() first, since text() and click() read the
 * view it creates.
 */
package online.telletia.planner.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import online.telletia.planner.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlannerWidgetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    /**
     * Set by place(); text() and click() use it, so they hit a null view if place() has not run.
     */
    private View widget;

    private View place() {
        // A zone where it is about noon now, so the labels of the day don't depend on when tests run.
        int utcHour = (int) (now / 3600_000L % 24);
        // Example: at 15:xx UTC utcHour is 15, giving GMT-3 and about 12:xx local time; at 05:xx
        // UTC it gives GMT+7, and at 00:xx UTC it gives GMT+12.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (utcHour > 12 ? "-" + (utcHour - 12) : "+" + (12 - utcHour))));
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        return widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(PlannerWidget.class, R.layout.widget_planner));
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * The more text is pasted in raw after the end field, so it must be empty or begin with a
     * comma.
     */
    private static String item(String uid, long start, long end, String more) {
        return "{\"uid\":\"" + uid + "\",\"title\":\"T " + uid + "\",\"start\":" + start + ",\"end\":" + end + more + "}";
    }

    private Intent click(int id) {
        widget.findViewById(id).performClick();
        // Runs what the click posted to the main looper before asking which activity it started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsUpcomingEventsFromThePage() throws Exception {
        place();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(now);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        // midnight is hour 0 of tomorrow in the zone place() set, and the home item spans that
        // whole day.
        long day = 86_400_000L, min = 60_000L, midnight = tomorrow.getTimeInMillis();
        Page page = new Page(null);

        // Items arrive out of order; the checks expect rows in start order (now, soon, home,
        // later), with the item that ended a minute ago left out.
        page.call("setWidgetData", "{\"items\":["
                + item("far", now + 4 * day, now + 4 * day + 60 * min, "")
                + "," + item("soon", now + 40 * min, now + 100 * min, "")
                + "," + item("over", now - 60 * min, now - min, "")
                + "," + item("home", midnight, midnight + day, ",\"allDay\":true,\"area\":\"Дом\",\"color\":\"#2e9e44\"")
                + "," + item("later", now + 3 * day, now + 3 * day + 60 * min, "")
                + "," + item("now", now - 10 * min, now + 20 * min, ",\"area\":\"Работа\",\"color\":\"#d93025\"") + "]}");

        assertEquals("Сегодня, " + new SimpleDateFormat("d MMMM", new Locale("ru")).format(now), text(R.id.widgetDate));
        assertEquals(View.GONE, widget.findViewById(R.id.widgetEmpty).getVisibility());
        assertEquals("T now", text(R.id.widgetTitle0));
        assertEquals(new SimpleDateFormat("HH:mm").format(now - 10 * min), text(R.id.widgetTime0));
        // The running item is labelled as current together with its area; the next item, 40
        // minutes away, gets a countdown.
        assertEquals("сейчас · Работа", text(R.id.widgetSub0));
        assertEquals("через 40 мин", text(R.id.widgetSub1));
        // An all-day item shows a word in place of a clock time.
        assertEquals("день", text(R.id.widgetTime2));
        assertEquals("завтра · Дом", text(R.id.widgetSub2));
        assertEquals("T later", text(R.id.widgetTitle3));
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#d93025"), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) widget.findViewById(R.id.widgetStripe0)).getColorFilter());
        // The soon item has no colour, so its stripe gets #5b5bd6.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#5b5bd6"), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) widget.findViewById(R.id.widgetStripe1)).getColorFilter());

        // A row tap opens MainActivity with planner_open set to event: plus the item's uid, while
        // the open button sends an empty value.
        Intent row = click(R.id.widgetRow2);
        assertEquals("online.telletia.planner.MainActivity", row.getComponent().getClassName());
        assertEquals("event:home", row.getStringExtra("planner_open"));
        assertEquals("", click(R.id.widgetOpenButton).getStringExtra("planner_open"));

        // A second call replaces the list; with only an ended item left, the empty message shows
        // and the first row is hidden.
        page.call("setWidgetData", "{\"items\":[" + item("over", now - 60 * min, now - min, "") + "]}");
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetEmpty).getVisibility());
        assertEquals("Ближайших дел нет", text(R.id.widgetEmpty));
        assertEquals(View.GONE, widget.findViewById(R.id.widgetRow0).getVisibility());
    }

    @Test
    public void bootRearmsTheAlarmAndRedrawsTheWidget() throws Exception {
        place();
        // Job b is saved before a, though a is due an hour earlier.
        PlannerStore.saveJobs(ctx, new java.util.ArrayList<>(java.util.List.of(
                PlannerStore.AlarmJob.fromJson(new org.json.JSONObject(AlarmReceiverTest.job("b", now + 7_200_000L, ""))),
                PlannerStore.AlarmJob.fromJson(new org.json.JSONObject(AlarmReceiverTest.job("a", now + 3_600_000L, ""))))));
        PlannerWidget.saveItems(ctx, "[" + item("e1", now + 3_600_000L, now + 7_200_000L, "") + "]");

        // setPackage sends the broadcast only to this app's receivers, and idling lets them run
        // before the checks.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = ctx.getSystemService(AlarmManager.class);
        // The next alarm is job a's, the earlier of the two.
        assertEquals(now + 3_600_000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7301, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getRequestCode());
        // The widget shows the item given to saveItems, with no page call.
        assertEquals("T e1", text(R.id.widgetTitle0));
    }
}
