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

import unnamed.ag;
import unnamed.bg;
import unnamed.cd;
import unnamed.cg;
import unnamed.dg;
import unnamed.e7;
import unnamed.eg;
import unnamed.fg;
import unnamed.gg;
import unnamed.hg;
import unnamed.lt;
import unnamed.o00;
import unnamed.r7;

public class MainActivity extends e7 {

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
        final o00 statusStyle = new o00(0, 0, new cd((byte) 2));
        final o00 navStyle = new o00(cg.a, cg.b, new cd((byte) 2));
        final View decor = getWindow().getDecorView();
        // Реализация оформления системных панелей под текущую версию Android
        dg impl = cg.c;
        if (impl == null) {
            final int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 35) {
                impl = new hg();
            } else if (sdk >= 30) {
                impl = new gg();
            } else if (sdk >= 29) {
                impl = new fg();
            } else if (sdk >= 28) {
                impl = new eg();
            } else {
                impl = new dg();
            }
            cg.c = impl;
        }
        final ag sp;
        sp = new ag(impl, statusStyle, navStyle, this, decor);
        // Невидимый маркер в decor view добавляется один раз
        final ViewGroup group = (ViewGroup) decor;
        boolean tagged = false;
        // A child tagged with a dg means a marker is already present, so the same decor view never
        // gets two.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getTag() instanceof dg) {
                tagged = true;
                break;
            }
        }
        if (!tagged) {
            final View marker = new bg(sp, group.getContext());
            marker.setTag(impl);
            marker.setVisibility(View.GONE);
            marker.setWillNotDraw(true);
            group.addView(marker);
        }
        sp.run();
        final Window w = getWindow();
        impl.a(w);
        ui = new NativeUi(this, getBridge().k);
        // Если рендер-процесс умер, тихо пересоздаём активити.
        // Петля: больше двух смертей подряд с интервалом меньше 90 с — выходим.
        getBridge().l = new r7(getBridge()) {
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
        };
        getBridge().k.setWebViewClient(getBridge().l);
        // Back presses are tried in order: NativeUi, then WebView history, then moving the task to
        // the back instead of finishing.
        getOnBackPressedDispatcher().a(this, new lt(true) {
            @Override
            public void handleOnBackPressed() {
                final WebView v = getBridge() != null ? getBridge().k : null;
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
