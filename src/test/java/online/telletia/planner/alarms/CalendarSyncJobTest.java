/*
 * Runs CalendarSyncJob against a local HttpServer serving two .ics feeds, registered through the
 * page's setBackgroundSync. The tests play the background page through its PlannerBg javascript
 * interface, reached by reflection. The BgPage shadow records the WebView a pass loads, and run
 * starts the job with null params and waits until either a page loads or the job finishes. The
 * tests cover scheduling and cancelling, per-area change detection, recording of checks only after
 * a done with ok, and refusal while the activity is in front.
 */
package online.telletia.planner.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import online.telletia.planner.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarSyncJobTest.BgPage.class)
public class CalendarSyncJobTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** Feed bodies by path; a missing one answers 500. */
    private final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * Counts every request, so the tests can show the pass reuses preloaded results and that a
     * refused run fetches nothing.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private String feeds;

    /** Keeps the web view that a background pass loads, so the test can play the bg page in it. */
    @Implements(WebView.class)
    public static class BgPage extends ShadowWebView {
        static WebView loaded;
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // loaded is set after the real load and is static, so run can read it after the job's
            // threads finish; run resets it to null first.
            loaded = real;
        }
    }

    @Before
    public void serveFeeds() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is what the 500 answer
            // sends.
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // work comes before home, so a pass over both areas loads "areas=work%2Chome" in that
        // order.
        feeds = "{\"feeds\":[{\"area\":\"work\",\"url\":\"" + base + "/work.ics\"},{\"area\":\"home\",\"url\":\"" + base + "/home.ics\"}]}";
        served.put("/work.ics", "BEGIN:VCALENDAR\nSUMMARY:Созвон\nEND:VCALENDAR");
        served.put("/home.ics", "BEGIN:VCALENDAR\nDTSTAMP:20261224T080000Z\nSUMMARY:Ужин\nEND:VCALENDAR");
    }

    @After
    public void stopFeeds() {
        server.stop(0);
    }

    /** Runs the job as JobScheduler does and returns the bg page it loaded, or null. */
    private WebView run() throws Exception {
        BgPage.loaded = null;
        CalendarSyncJob job = Robolectric.setupService(CalendarSyncJob.class);
        assertTrue(job.onStartJob(null));
        // The wait ends on either outcome; when no area changed the job finishes without loading a
        // page and run returns null.
        Page.waitFor(() -> BgPage.loaded != null || shadowOf(job).getIsJobFinished());
        return BgPage.loaded;
    }

    private static Object bg(WebView page, String method, String... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("PlannerBg");
        // The argument count selects the overload: one String for take and done, two for get.
        Method m = bridge.getClass().getMethod(method, args.length == 1 ? new Class<?>[] {String.class}
                : new Class<?>[] {String.class, String.class});
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    private JSONObject status(Page page) throws Exception {
        return page.call("status", "{}").getJSONObject("data");
    }

    @Test
    public void setBackgroundSyncSchedulesAndCancels() throws Exception {
        Page page = new Page(null);
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);

        // The period is the 15-minute minimum and the job is persisted; empty feeds then cancel it
        // and report 0.
        assertEquals(15, page.call("setBackgroundSync", feeds).getJSONObject("data").getInt("everyMin"));
        JobInfo job = scheduler.getPendingJob(7302);
        assertEquals(15 * 60_000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(15, status(page).getInt("bgEveryMin"));

        assertEquals(0, page.call("setBackgroundSync", "{\"feeds\":[]}").getJSONObject("data").getInt("everyMin"));
        assertNull(scheduler.getPendingJob(7302));
    }

    @Test
    public void passRunsForChangedAreasAndOnlyOkIsRecorded() throws Exception {
        Page page = new Page(null);
        page.call("setBackgroundSync", feeds);
        // Pausing lets the job run; with the activity resumed it is refused, as the last test
        // shows.
        page.controller.pause();

        // No hashes are stored yet, so both feeds count as changed.
        WebView first = run();
        assertTrue(shadowOf(first).getLastLoadedUrl().endsWith("/bg/?areas=work%2Chome"));
        String workUrl = new JSONObject(feeds).getJSONArray("feeds").getJSONObject(0).getString("url");
        bg(first, "get", "r1", workUrl);
        Page.waitFor(() -> String.valueOf(shadowOf(first).getLastEvaluatedJavascript()).contains("\"r1\""));
        assertEquals(served.get("/work.ics"), new JSONObject((String) bg(first, "take", "r1")).getString("data"));
        // Two requests means one per feed, made by the job; the page's get was answered from the
        // preloaded results.
        assertEquals("preloaded, not fetched again", 2, fetches.get());
        bg(first, "done", "{\"ok\":true}");
        // done with ok records exactly one check.
        Page.waitFor(() -> { try { return status(page).getJSONArray("bgChecks").length() == 1; } catch (Exception e) { return false; } });
        assertTrue(status(page).getLong("bgLastRunAt") > 0);

        // The same bodies hash the same, so no area changes and no page loads.
        assertNull("nothing changed", run());

        served.put("/work.ics", "BEGIN:VCALENDAR\nSUMMARY:Созвон в 11\nEND:VCALENDAR");
        served.remove("/home.ics");
        // work changed and home now answers 500, so only work is passed while home keeps its old
        // hash.
        WebView failed = run();
        assertTrue(shadowOf(failed).getLastLoadedUrl().endsWith("areas=work"));
        bg(failed, "done", "{\"ok\":false}");
        // A pass ending without ok records nothing, and the wait lasts until its web view is
        // destroyed.
        Page.waitFor(() -> BgPage.loaded == failed && shadowOf(failed).wasDestroyCalled());

        // The failed fetch and the pass without ok kept the old hashes; a new DTSTAMP alone is no change.
        served.put("/home.ics", "BEGIN:VCALENDAR\nDTSTAMP:20261225T080000Z\nSUMMARY:Ужин\nEND:VCALENDAR");
        // work still differs from the saved hash because the failed pass stored nothing, while
        // home's new DTSTAMP alone does not change its hash, so only work runs again.
        WebView again = run();
        assertTrue(shadowOf(again).getLastLoadedUrl().endsWith("areas=work"));
        assertEquals(1, status(page).getJSONArray("bgChecks").length());
    }

    @Test
    public void runWhileAppIsInFrontDoesNothing() throws Exception {
        Page page = new Page(null);
        page.call("setBackgroundSync", feeds);

        // With the activity resumed, onStartJob returns false before any fetch.
        assertFalse(Robolectric.setupService(CalendarSyncJob.class).onStartJob(null));
        assertEquals(0, fetches.get());
    }
}
