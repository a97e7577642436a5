/*
 * Robolectric tests that store jobs through PlannerStore.syncJobs and fire the armed alarm at
 * AlarmReceiver. They then check the notifications shown, what remains in the "planner_alarms"
 * jobs list and the next alarm. They also press the snooze and skip buttons and drive Telegram
 * failures against a local HttpServer to check retry delays. fire waits both for the stored jobs
 * to change and for no thread to run AlarmReceiver code, because the receiver's work continues on
 * a worker. tearDown stops the server and clears the planner.telegram.api property, so
 * TelegramSender.apiBase falls back to its default in the next test.
 */
package online.telletia.planner.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import online.telletia.planner.MainActivity;
import online.telletia.planner.Page;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        System.clearProperty("planner.telegram.api");
    }

    /**
     * Title and body are "T " and "B " plus the id, so a notification can be matched to its job;
     * more is appended raw and must start with a comma, e.g. job("x", 5, ",\"push\":true") gives
     * {"id":"x","at":5,"title":"T x","body":"B x","push":true}.
     */
    static String job(String id, long at, String more) {
        return "{\"id\":\"" + id + "\",\"at\":" + at + ",\"title\":\"T " + id + "\",\"body\":\"B " + id + "\"" + more + "}";
    }

    /** Stores jobs as the page's sync does, which arms the alarm. */
    void store(String token, String chat, String... jobs) throws Exception {
        PlannerStore.syncJobs(ctx, new JSONArray("[" + String.join(",", jobs) + "]"), token, chat, null);
    }

    /** A base address where nothing listens. */
    static String nothingListening() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes when the try ends, so the
        // returned address refuses connections (the ConnectException expected later).
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    String jobs() {
        return ctx.getSharedPreferences("planner_alarms", Context.MODE_PRIVATE).getString("jobs", "[]");
    }

    ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /** Lets AlarmManager fire alarm 7301 at AlarmReceiver and waits until its worker is done. */
    void fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        // The alarm must target AlarmReceiver with request code 7301 before it is fired.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(7301, shadowOf(alarm.operation).getRequestCode());
        String before = jobs();
        shadowOf(ctx.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Every fired alarm is expected to change the stored jobs; a run that leaves them as they
        // were ends in waitFor's timeout of 500 rounds of 20 ms.
        Page.waitFor(() -> !jobs().equals(before) && !Page.busy(AlarmReceiver.class));
    }

    List<Notification> shown() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification shownFor(String id) {
        // Notifications are looked up by the hash code of the job id, the id they are expected to
        // be posted under.
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id.hashCode());
    }

    @Test
    public void dueJobsShowRemindersWithTheirButtons() throws Exception {
        long now = System.currentTimeMillis();
        // late is four hours past, call and note are due now, and gym is ten seconds ahead.
        store("", "", job("late", now - 4 * 3600_000L, ",\"push\":true"),
                job("call", now, ",\"push\":true,\"uid\":\"u1\",\"link\":\"https://meet.example/x\",\"open\":\"event:u1\""),
                job("gym", now + 10_000, ",\"push\":true,\"uid\":\"u2\""),
                job("note", now, ",\"push\":true"));

        fire();

        // Three notifications, for call, gym and note, together with the empty list and no next
        // alarm, show that gym is handled in this run and late is dropped without a notification.
        assertEquals(3, shown().size());
        Notification call = shownFor("call");
        assertEquals("planner_reminders", call.getChannelId());
        assertEquals("T call", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B call", call.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(call.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("event:u1", tap.getStringExtra("planner_open"));
        // call has a link, so a connect button comes first, ahead of the two buttons that jobs
        // with a uid get, as on gym.
        assertEquals(3, call.actions.length);
        assertEquals("Подключиться", call.actions[0].title);
        assertEquals("Через 10 мин", shownFor("gym").actions[0].title);
        assertEquals("Не пойду", shownFor("gym").actions[1].title);
        // note has neither uid nor link, so it gets no buttons.
        assertEquals(null, shownFor("note").actions);
        assertEquals("[]", jobs());
        assertEquals(null, nextAlarm());
    }

    @Test
    public void noReminderWhileNotificationsAreOff() throws Exception {
        // With notifications off the due job is still used up, so the list empties and nothing is
        // shown.
        shadowOf(ctx.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        store("", "", job("call", System.currentTimeMillis(), ",\"push\":true"));

        fire();

        assertTrue(shown().isEmpty());
        assertEquals("[]", jobs());
    }

    @Test
    public void snoozeShowsAgainLaterAndSkipQueuesTheUid() throws Exception {
        // With a uid and no link, buttons[0] is snooze and buttons[1] is skip.
        store("", "", job("call", System.currentTimeMillis(), ",\"push\":true,\"uid\":\"u1\""));
        fire();
        Notification.Action[] buttons = shownFor("call").actions;

        buttons[0].actionIntent.send();
        // Idling delivers the button's broadcast to NotificationActionReceiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown().isEmpty());
        PlannerStore.AlarmJob again = PlannerStore.loadJobs(ctx).get(0);
        assertEquals("s:call", again.id);
        // The 5-second tolerance covers the time between the receiver's clock read and this one.
        assertEquals(System.currentTimeMillis() + 600_000L, again.at, 5_000);
        assertTrue(again.push && !again.pushDone && !again.tg);
        assertEquals(again.at, nextAlarm().triggerAtTime);

        buttons[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"type\":\"skip\",\"value\":\"u1\"}]", PlannerStore.takeActions(ctx).toString());

        // A button whose job can't be read changes nothing.
        String stored = jobs();
        // Unreadable job JSON makes the receiver return after cancelling notification 0, so the
        // stored jobs stay as they were.
        ctx.sendBroadcast(new Intent("online.telletia.planner.SNOOZE").setClass(ctx, NotificationActionReceiver.class)
                .putExtra("job", "{broken"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored, jobs());
    }

    @Test
    public void throttledOrOfflineTelegramRetriesWithDoublingDelay() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"ok\":false,\"error_code\":429,\"description\":\"Too Many Requests: retry after 5\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(429, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("planner.telegram.api", "http://127.0.0.1:" + server.getAddress().getPort());
        long now = System.currentTimeMillis();
        // "first" starts with no tries and "fifth" with 5; only first has push, so one
        // notification is shown even though Telegram fails.
        store("1:t", "42", job("first", now, ",\"tg\":true,\"push\":true"), job("fifth", now, ",\"tg\":true,\"tries\":5"));

        fire();

        // The error takes the "HTTP code: description" form, with the description read from the
        // 429 body.
        assertEquals("HTTP 429: Too Many Requests: retry after 5", PlannerStore.getLastError(ctx));
        List<PlannerStore.AlarmJob> kept = PlannerStore.loadJobs(ctx);
        assertEquals("first", kept.get(0).id);
        assertTrue(kept.get(0).pushDone);
        assertEquals(1, kept.get(0).tries);
        // One failed try gives a one-minute delay, which doubles per try: tries 3 waits 4 minutes
        // below, and tries 6 would be 32 minutes but gets 30.
        assertEquals(now + 60_000L, kept.get(0).retryAt, 20_000);
        assertEquals(6, kept.get(1).tries);
        assertEquals(now + 30 * 60_000L, kept.get(1).retryAt, 20_000);
        // The next alarm is the earliest retry, which is first's.
        assertEquals(kept.get(0).retryAt, nextAlarm().triggerAtTime);
        assertEquals(1, shown().size());

        System.setProperty("planner.telegram.api", nothingListening());
        store("1:t", "42", job("net", now, ",\"tg\":true,\"tries\":2"));

        fire();

        assertEquals("Нет сети: ConnectException", PlannerStore.getLastError(ctx));
        // net sits at index 1, so the list still holds an earlier entry ahead of it after this
        // sync.
        PlannerStore.AlarmJob net = PlannerStore.loadJobs(ctx).get(1);
        assertEquals("net", net.id);
        assertEquals(3, net.tries);
        assertEquals(now + 4 * 60_000L, net.retryAt, 20_000);
    }
}
