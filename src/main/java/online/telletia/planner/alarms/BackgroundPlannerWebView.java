package online.telletia.planner.alarms;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundPlannerWebView {

    /**
     * Called at most once per instance, with true only when the page's done report carried ok set
     * to true.
     */
    interface DoneCallback {
        void onDone(boolean executed);
    }

    private static final String TAG = "PlannerAlarms";
    /**
     * Three minutes; a pass still running then is torn down as not executed.
     */
    private static final long TIMEOUT_MS = 180000L;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> areas;
    private final DoneCallback callback;

    private WebView webView;

    // заранее загруженные ответы по URL; каждый отдаётся один раз
    private final Map<String, CalendarFetcher.FetchResult> sources;
    /**
     * Finished fetch results as JSON keyed by the page's request id; worker threads write them and
     * take removes them, hence a concurrent map.
     */
    private final Map<String, String> results = new ConcurrentHashMap<>();
    private final Runnable timeoutTask = this::onTimeout;
    /**
     * Makes release idempotent, so done, timeout and cancel together still tear down and call back
     * only once.
     */
    private boolean released;

    BackgroundPlannerWebView(Context context, List<String> areas,
                             Map<String, CalendarFetcher.FetchResult> sources,
                             DoneCallback callback) {
        this.context = context;
        this.areas = areas;
        // Copied into a concurrent map because fetch threads remove entries; the caller's map is
        // left untouched.
        this.sources = new ConcurrentHashMap<>(sources);
        this.callback = callback;
    }

    void start() {
        try {
            // Any Throwable from construction ends the pass at once as not executed, still
            // invoking the callback.
            webView = new WebView(context);
        } catch (Throwable t) {
            Log.w(TAG, "headless webview unavailable: " + t.getClass().getSimpleName());
            release(false);
            return;
        }
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content access are off; every resource comes through the interceptor below.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        webView.setWebViewClient(new AssetWebViewClient());
        webView.addJavascriptInterface(new PlannerBgJsBridge(), "PlannerBg");

        // Armed before loading, so a page that never calls done is still released.
        mainHandler.postDelayed(timeoutTask, TIMEOUT_MS);
        // Areas are joined with commas and URL-encoded into one parameter, e.g. [a, b] becomes
        // areas=a%2Cb.
        webView.loadUrl("https://localhost/bg/?areas=" + Uri.encode(TextUtils.join(",", areas)));
    }

    void cancel() {
        release(false);
    }

    private void release(boolean executed) {
        if (released) return;
        released = true;
        // Drops the pending timeout so it cannot fire after an earlier release.
        mainHandler.removeCallbacks(timeoutTask);
        if (webView != null) {
            // Teardown failures are swallowed so the callback below still runs.
            try {
                webView.stopLoading();
                webView.removeJavascriptInterface("PlannerBg");
                webView.destroy();
            } catch (Exception ignored) {
                // ошибки при разрушении WebView игнорируются
            }
            webView = null;
        }
        callback.onDone(executed);
    }

    private void onTimeout() {
        // проход не завершился вовремя — считается неудачным
        release(false);
    }

    /** MIME-тип актива по расширению пути. */
    static String mimeTypeFor(String path) {
        // Lowercased so "/App.MJS" still maps to text/javascript; unknown extensions fall back to
        // MimeTypeMap, then application/octet-stream.
        String lower = path.toLowerCase();
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) return "text/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".woff2")) return "font/woff2";
        String extension = MimeTypeMap.getFileExtensionFromUrl(lower);
        String mime = extension == null
                ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime == null ? "application/octet-stream" : mime;
    }

    /** WebViewClient, отдающий активы из assets/public по адресу https://localhost. */
    private final class AssetWebViewClient extends WebViewClient {

        private WebResourceResponse notFound() {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (!"localhost".equals(url.getHost()) || !"https".equals(url.getScheme())) {
                return notFound();
            }
            String path = url.getPath() == null ? "/" : url.getPath();
            // Rejects any path containing "..", keeping asset lookups inside public.
            if (path.contains("..")) return notFound();
            // Directory paths get index.html, so "/bg/" opens public/bg/index.html.
            if (path.endsWith("/")) path += "index.html";

            try {
                InputStream in = context.getAssets().open("public" + path);
                String mime = mimeTypeFor(path);
                boolean text = mime.startsWith("text/")
                        || mime.endsWith("javascript") || mime.endsWith("json");
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-cache");
                return new WebResourceResponse(mime, text ? "utf-8" : null, 200, "OK", headers, in);
            } catch (IOException e) {
                // A missing asset makes open throw, which becomes a 404.
                return notFound();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // любая навигация из документа запрещена
            return true;
        }
    }

    /** JS-интерфейс «PlannerBg» для фонового прохода. */
    private final class PlannerBgJsBridge {

        /** Загружает URL в отдельном потоке и сообщает странице о готовности ответа. */
        @JavascriptInterface
        public void get(final String reqId, final String url) {
            // Network I/O runs on a fresh thread per request so the bridge call returns
            // immediately.
            new Thread(() -> {
                // remove consumes the preloaded response, so a second request for the same URL
                // downloads fresh.
                CalendarFetcher.FetchResult result = sources.remove(url);
                if (result == null) result = CalendarFetcher.fetch(url);
                results.put(reqId, result.toJson());
                // evaluateJavascript is invoked from the main thread; the page then calls take
                // with the same id.
                mainHandler.post(() -> notifyReady(reqId));
            }).start();
        }

        private void notifyReady(String reqId) {
            // Skips the notification once release has cleared the WebView.
            if (webView != null) {
                webView.evaluateJavascript(
                        "window.__plannerBg&&window.__plannerBg.ready(" + JSONObject.quote(reqId) + ")",
                        null);
            }
        }

        @JavascriptInterface
        public String take(String reqId) {
            String json = results.remove(reqId);
            // An id already taken or never stored yields an error object with "lost".
            return json != null ? json : "{\"error\":\"lost\"}";
        }

        @JavascriptInterface
        public int syncAlarms(String payload) {
            try {
                JSONObject body = new JSONObject(payload);
                JSONArray jobs = body.optJSONArray("jobs");
                return PlannerStore.syncJobs(
                        context,
                        jobs != null ? jobs : new JSONArray(),
                        body.optString("token"),
                        body.optString("chatId"),
                        body.has("alarmClock") ? Boolean.valueOf(body.optBoolean("alarmClock")) : null);
            } catch (Exception e) {
                Log.w(TAG, "background alarms not saved: " + e.getClass().getSimpleName());
                // -1 tells the page the payload was unparsable or the sync threw.
                return -1;
            }
        }

        @JavascriptInterface
        public void setWidgetData(String payload) {
            // Items are saved before the refresh, so a failed refresh does not lose them.
            PlannerWidget.saveItems(context, payload);
            try {
                PlannerWidget.refreshWidgets(context);
            } catch (Exception ignored) {
                // ошибка обновления виджетов игнорируется
            }
        }

        @JavascriptInterface
        public void done(String payload) {
            boolean ok = false;
            try {
                // Only a JSON object with ok true counts as executed; a missing field or bad JSON
                // means false.
                ok = new JSONObject(payload).optBoolean("ok");
            } catch (Exception ignored) {
                // испорченный отчёт считается неудачным проходом
            }
            final boolean executed = ok;
            // Release is posted to the main thread, where the timeout also runs.
            mainHandler.post(() -> release(executed));
        }
    }
}
