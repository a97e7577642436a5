/*
 * Keeps the page in the web view in step with screen insets. onApplyWindowInsets, passed with the
 * web view to U.W in onCreate, sets left, right and bottom margins on that view and stores top and
 * bottom pixel values in topPx and bottomPx. pushSafeAreaCss turns those values into CSS pixels
 * and sets them on the page's root element. The k0_2 callback given to A0().f repeats that push
 * using the stored fields.
 */
package online.telletia.planner;

import D.U;
import D.e0_2;
import D.f0_2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.k0_2;
import com.getcapacitor.l_2;

import java.util.Locale;

import v.f_2;

public class MainActivity extends l_2 {

    /**
     * These hold the last values from onApplyWindowInsets, in physical pixels. They start at 0, so
     * a push made before any insets arrive sends 0.0px.
     */
    private int topPx = 0, bottomPx = 0;

    private f0_2 onApplyWindowInsets(View v, f0_2 insets) {
        // Боковые и нижний отступы задаются через margin, верхний и нижний
        // безопасные отступы передаются в CSS.
        f_2 sys = insets.f(f0_2.l_2.e() | f0_2.l_2.a());
        f_2 ime = insets.f(f0_2.l_2.b());
        boolean imeVisible = insets.o(f0_2.l_2.b());
        // Клавиатуру учитываем, только когда она выше системного бара.
        boolean imeShown = imeVisible && ime.d > sys.d;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        int wantBottom = imeShown ? ime.d : 0; // imeShown уже означает ime.d > sys.d
        // setLayoutParams requests a new layout, so it is called only when a margin actually
        // changes.
        if (lp.bottomMargin != wantBottom || lp.leftMargin != sys.a || lp.rightMargin != sys.c) {
            lp.bottomMargin = wantBottom;
            lp.leftMargin = sys.a;
            lp.rightMargin = sys.c;
            v.setLayoutParams(lp);
        }
        topPx = sys.b;
        // При видимой клавиатуре нижний отступ уже задан через margin
        bottomPx = imeShown ? 0 : sys.d;
        pushSafeAreaCss();
        return f0_2.b;
    }

    private static void execJs(WebView wv, String js) {
        wv.evaluateJavascript(js, null);
    }

    private void pushSafeAreaCss() {
        final WebView wv = A0().I();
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
        super.onCreate(savedInstanceState);

        // Контент рисуется под системными панелями (edge-to-edge).
        e0_2.b(getWindow(), false);

        final View webView = A0().I();
        U.W(webView, this::onApplyWindowInsets);

        // Когда страница загружена — снова передаём css-переменные.
        A0().f(new k0_2() {
            @Override
            public void a(WebView view) {
                pushSafeAreaCss();
            }
        });
    }
}
