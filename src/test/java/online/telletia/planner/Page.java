package online.telletia.planner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app from its launcher intent and plays the web page's side of the bridge. */
public final class Page {
    private static int calls;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Page(String plannerOpen) {
        // The device's system WebView, which the bridge checks before it loads the page.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (plannerOpen != null) launch.putExtra("planner_open", plannerOpen);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Calls a PlannerAlarms method as the page does and returns the bridge's answer. */
    public JSONObject call(String method, String options) throws Exception {
        String id = "cb" + ++calls;
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"PlannerAlarms\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        waitFor(() -> String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript()).contains("\"" + id + "\""));
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Whether some thread still runs code of the given class, such as a receiver's worker. */
    public static boolean busy(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack) if (frame.getClassName().equals(type.getName())) return true;
        return false;
    }

    /** Runs the main looper until the condition holds, for work that other threads do. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
