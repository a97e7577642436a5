/*
 * Robolectric tests that launch MainActivity through Page and check what startup and the web
 * view's inset handling leave behind. They cover the reminder channel, the alarm armed from jobs
 * stored before launch, and the launch extra that consumeActions hands back as an "open" action.
 * They also check the margins and CSS safe-area variables pushed by evaluateJavascript, and that
 * the push is repeated after a page load. Each test builds its own Page, so each gets a fresh
 * activity.
 */
package online.telletia.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsPluginThatAnswersThePage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // An hour ahead keeps the job pending, so startup must arm an alarm for exactly this time
        // rather than fire it.
        long at = System.currentTimeMillis() + 3_600_000L;
        // The jobs go straight into the prefs before Page starts, so only the activity's own
        // startup can have armed the alarm checked below.
        ctx.getSharedPreferences("planner_alarms", Context.MODE_PRIVATE).edit()
                .putString("jobs", "[{\"id\":\"j1\",\"at\":" + at + ",\"push\":true}]").commit();

        // The planner_open extra must come back as the first queued action, with type open and the
        // same value.
        Page page = new Page("event:42");

        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel("planner_reminders"));
        assertEquals(at, shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
        JSONObject answer = page.call("consumeActions", "{}");
        assertTrue(answer.getBoolean("success"));
        JSONObject action = answer.getJSONObject("data").getJSONArray("actions").getJSONObject(0);
        assertEquals("open", action.getString("type"));
        assertEquals("event:42", action.getString("value"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsSetMarginsAndSafeAreaCss() {
        Page page = new Page(null);
        WebView webView = page.webView();
        WindowInsetsCompat keyboardUp = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 48, 20, 30))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 500))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .build();

        // The visible keyboard of 500 is taller than the bar's 30, so the bottom margin takes all
        // 500 and the CSS bottom is '0.0px'; left and right margins come from the bars' 10 and 20.
        ViewCompat.dispatchApplyWindowInsets(webView, keyboardUp);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.rightMargin);
        assertEquals(500, lp.bottomMargin);
        // Only the latest script is kept, so this check needs the safe-area push to be the last
        // script evaluated.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("'--native-safe-top','24.0px'") && js.contains("'--native-safe-bottom','0.0px'"));

        // A keyboard below the system bar leaves the bottom to CSS.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 30))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 20))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lp.bottomMargin);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'--native-safe-bottom','15.0px'"));
    }

    /** A web view whose page has fully loaded, as the bridge checks before it calls its listeners. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Only getProgress is replaced; everything else keeps ShadowWebView's behaviour.
         */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Test
    @Config(shadows = LoadedWebView.class)
    public void finishedPageLoadPushesCssAgain() {
        Page page = new Page(null);
        WebView webView = page.webView();
        // An unrelated script becomes the last one evaluated, so the assertion below can pass only
        // if the load pushed the CSS again.
        webView.evaluateJavascript("other()", null);

        // The client's page-load callbacks and a reload of the current URL go through the bridge's
        // load handling, and idle then runs whatever they posted.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("--native-safe-top"));
    }
}
