/*
 * Keeps the page in the web view in step with screen insets. onApplyWindowInsets, passed with the
 * web view to ViewCompat.setOnApplyWindowInsetsListener in onCreate, sets left, right and bottom
 * margins on that view and stores top and bottom pixel values in topPx and bottomPx.
 * pushSafeAreaCss turns those values into CSS pixels and sets them on the page's root element. The
 * WebViewListener given to getBridge().addWebViewListener repeats that push using the stored
 * fields. PlannerAlarmsPlugin is registered before the bridge starts.
 */
package online.telletia.planner;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

import online.telletia.planner.alarms.PlannerAlarmsPlugin;

public class MainActivity extends BridgeActivity {

    /**
     * These hold the last values from onApplyWindowInsets, in physical pixels. They start at 0, so
     * a push made before any insets arrive sends 0.0px.
     */
    private int topPx = 0, bottomPx = 0;

    private WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Боковые и нижний отступы задаются через margin, верхний и нижний
        // безопасные отступы передаются в CSS.
        Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        // Клавиатуру учитываем, только когда она выше системного бара.
        boolean imeShown = imeVisible && ime.bottom > sys.bottom;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int wantBottom = imeShown ? ime.bottom : 0; // imeShown уже означает ime.bottom > sys.bottom
        // setLayoutParams requests a new layout, so it is called only when a margin actually
        // changes.
        if (lp.bottomMargin != wantBottom || lp.leftMargin != sys.left || lp.rightMargin != sys.right) {
            lp.bottomMargin = wantBottom;
            lp.leftMargin = sys.left;
            lp.rightMargin = sys.right;
            v.setLayoutParams(lp);
        }
        topPx = sys.top;
        // При видимой клавиатуре нижний отступ уже задан через margin
        bottomPx = imeShown ? 0 : sys.bottom;
        pushSafeAreaCss();
        return WindowInsetsCompat.CONSUMED;
    }

    private static void execJs(WebView wv, String js) {
        wv.evaluateJavascript(js, null);
    }

    private void pushSafeAreaCss() {
        final WebView wv = getBridge().getWebView();
        final float dp = getResources().getDisplayMetrics().density;
        // Locale.US keeps a dot as the decimal separator, which CSS needs. Dividing by density
        // gives CSS pixels: for example, 72 px at density 2.75 becomes 26.2px.
        final String js = String.format(Locale.US,
            "document.documentElement.style.setProperty('--native-safe-top','%.1fpx');" +
            "document.documentElement.style.setProperty('--native-safe-bottom','%.1fpx');",
            topPx / dp, bottomPx / dp);
        // JS выполняется через post у WebView
        wv.post(() -> execJs(wv, js));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PlannerAlarmsPlugin.class);
        super.onCreate(savedInstanceState);

        // Контент рисуется под системными панелями (edge-to-edge).
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        final View webView = getBridge().getWebView();
        ViewCompat.setOnApplyWindowInsetsListener(webView, this::onApplyWindowInsets);

        // Когда страница загружена — снова передаём css-переменные.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                pushSafeAreaCss();
            }
        });
    }
}
