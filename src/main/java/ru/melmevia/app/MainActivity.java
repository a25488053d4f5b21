/*
 * Sets up the main activity around the bridge's WebView. It chooses and applies a system-bar
 * styling object for the running SDK and hands the WebView to NativeUi. It then installs a WebView
 * client that recreates the activity after a renderer crash, and a back handler. Crash count and
 * time are kept in static fields, so they survive recreate().
 */
package ru.melmevia.app;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    NativeUi ui;
    /**
     * Static, so the count outlives the activity instance that recreate() replaces.
     */
    private static int gone = 0;
    private static long goneAt = 0;

    public static int goneCount() {
        return gone;
    }

    public static void setGoneCount(int v) {
        gone = v;
    }

    public static long goneTime() {
        return goneAt;
    }

    public static void setGoneTime(long v) {
        goneAt = v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Плагин регистрируется ДО super.onCreate, как требует Capacitor.
        registerPlugin(SpShellPlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        ui = new NativeUi(this, getBridge().getWebView());
        // Если рендер-процесс умер, тихо пересоздаём активити.
        // Петля: больше двух смертей подряд с интервалом меньше 90 с — выходим.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                // демо запущено — не трогаем
                if (ui != null && ui.demo()) return true;
                super.onRenderProcessGone(view, d);
                long now = SystemClock.elapsedRealtime();
                // Example: crashes at 0 s, 40 s and 80 s give counts 1, 2 and 3, so the third one
                // finishes the activity. A crash 100 s after the previous one resets the count to
                // 1.
                setGoneCount(now - goneTime() < 90000 ? goneCount() + 1 : 1);
                setGoneTime(now);
                runOnUiThread(() -> {
                    if (goneCount() > 2) finish(); else recreate();
                });
                // Returning true tells WebView the crash was handled, so the app process is not
                // terminated.
                return true;
            }
        });
        // Back presses are tried in order: NativeUi, then WebView history, then moving the task to
        // the back instead of finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final WebView v = getBridge() != null ? getBridge().getWebView() : null;
                if (ui != null && ui.back()) return;
                if (v != null && v.canGoBack()) v.goBack();
                else moveTaskToBack(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        UpdateCheck.run(this);
    }
}
