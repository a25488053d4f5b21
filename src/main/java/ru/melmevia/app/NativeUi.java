/*
 * Wraps the WebView's container in a vertical column with a divider and a four-tab bottom bar, and
 * styles that column natively. Tab state lives in current and placed. paint() recolours the tabs,
 * and place() moves a capsule-shaped pill under the selected icon, animating only once it has a
 * position. The bar is visible only while cabinet is set and the keyboard is hidden. route()
 * derives both from the page URL and a session cookie. select() changes the tab at once and then
 * asks the page to navigate, either in place through history or by a full load.
 */
package ru.melmevia.app;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class NativeUi {
    static final int COAL = 0xFF0C0D10, PORCELAIN = 0xFFF4F6F8, LINE = 0xFF262B33;
    static final int MUTED = 0xFF7D8591;
    static final int GRAPHITE = 0xFF191D23;
    static final int SILVER = 0xFFC7CED8;

    /**
     * PATHS, TITLES, ICONS and ICONS_ON are parallel arrays; the same index must mean the same tab
     * in all four, and PATHS.length sizes tabs.
     */
    private static final String[] PATHS = {"/", "/roliki", "/tarif", "/nastroiki"};
    private static final String[] TITLES = {"Диалог", "Ролики", "Тарифы", "Настройки"};
    private static final int[] ICONS = {R.drawable.ic_tab_chat, R.drawable.ic_tab_reels, R.drawable.ic_tab_plan, R.drawable.ic_tab_settings};
    private static final int[] ICONS_ON = {R.drawable.ic_tab_chat_on, R.drawable.ic_tab_reels_on, R.drawable.ic_tab_plan_on, R.drawable.ic_tab_settings_on};

    private static final int PILL = 0xFF262B33;

    private final MainActivity act;
    private final WebView web;
    private final FrameLayout bar;

    private final View pill;

    private final View[] tabs = new View[PATHS.length];
    /**
     * -1 until place() has positioned the pill once; paint() and place() animate only after that.
     */
    private int placed = -1;
    private int current = 0;
    private boolean keyboard = false;
    private boolean cabinet = false;
    private boolean demo = false;

    public NativeUi(final MainActivity act, final WebView web) {
        this.act = act;
        this.web = web;

        // Контейнер WebView переносится в вертикальную колонку: сверху страница
        // (вес 1), снизу разделитель и нижний бар с вкладками.
        final android.view.View content = (android.view.View) web.getParent();
        // Requires the WebView to have a parent whose own parent is a ViewGroup; that grandparent
        // ends up holding the new column in place of the original container.
        final android.view.ViewGroup root = (android.view.ViewGroup) content.getParent();
        root.removeView(content);
        final LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(COAL);
        final FrameLayout dock = new FrameLayout(act);
        dock.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 gives the page all the height the divider and bar do not take.
        col.addView(dock, new LinearLayout.LayoutParams(-1, 0, 1f));
        bar = new FrameLayout(act);
        bar.setBackgroundColor(COAL);
        // Starts hidden; only refresh() shows it, once route() has set cabinet.
        bar.setVisibility(View.GONE);
        pill = new View(act);
        final GradientDrawable pg = new GradientDrawable();
        pg.setCornerRadius(dp(16));
        pg.setColor(PILL);
        pill.setBackground(pg);
        // A 16 dp radius on a 32 dp tall shape makes fully round ends.
        bar.addView(pill, new FrameLayout.LayoutParams(dp(64), dp(32)));
        row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(8), 0, dp(8), 0);
        // Added after the pill, so FrameLayout draws the tabs on top of it.
        bar.addView(row, new FrameLayout.LayoutParams(-1, -2));

        for (int i = 0; i < PATHS.length; i++) {
            final LinearLayout tab = new LinearLayout(act);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.setPadding(0, dp(12), 0, dp(14));
            tab.setClickable(true); tab.setFocusable(true);
            tab.setContentDescription(TITLES[i]);
            final android.graphics.drawable.RippleDrawable rip =
                new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(0x1ff4f6f8), null, null);
            rip.setRadius(dp(32));
            tab.setBackground(rip);

            final ImageView icon = new ImageView(act);
            icon.setImageResource(ICONS[i]);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

            final TextView label = new TextView(act);
            label.setText(TITLES[i]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setMaxLines(1);
            label.setIncludeFontPadding(false);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = dp(10);
            tab.addView(label, lp);

            final int index = i;
            tab.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                select(index);
            });
            tabs[i] = tab;
            // Zero width with weight 1 gives the four tabs equal widths.
            row.addView(tab, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        // После каждой раскладки ряда пилюля встаёт под выбранную вкладку без анимации
        row.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or_, ov_) -> place(false));

        final View divider = new View(act);
        divider.setBackgroundColor(LINE);
        // Keeps the line at least one pixel thick: at density 1, dp(1)/2 is 0, and Math.max raises
        // it to 1.
        col.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1) / 2)));
        col.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(col, new ViewGroup.LayoutParams(-1, -1));

        // Инсеты системных панелей (647) и клавиатуры (8) применяем сами отступами
        // и дальше отдаём их обнулёнными.
        final OnApplyWindowInsetsListener insetsListener = (v, insets) -> {
            final Insets bars = insets.getInsets(647);
            final Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // True only when that inset type is visible and its bottom value exceeds the bars'
            // bottom. The larger value then becomes the bottom padding, and the bar hides.
            // Example: bars bottom 48, keyboard 900 gives padding 900.
            keyboard = insets.isVisible(WindowInsetsCompat.Type.ime()) && ime.bottom > bars.bottom;
            v.setPadding(bars.left, bars.top, bars.right,
                keyboard ? ime.bottom : bars.bottom);
            // Called here because the keyboard flag just changed and the bar's visibility depends
            // on it.
            refresh();

            final WindowInsetsCompat.Builder b = new WindowInsetsCompat.Builder(insets);
            b.setInsets(647, Insets.NONE);
            b.setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE);
            return b.build();
        };
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
        // Requests a dispatch now, so the padding and the keyboard flag are set without waiting
        // for the next inset change.
        root.requestApplyInsets();

        final Window w = act.getWindow();
        final WindowInsetsControllerCompat sc = new WindowInsetsControllerCompat(w, root);
        // тёмный фон — светлые системные иконки
        sc.setAppearanceLightStatusBars(false);
        sc.setAppearanceLightNavigationBars(false);
        // Runs before layout, when tab widths are still 0, so place() hides the pill; the layout
        // listener positions it later.
        paint();
    }

    private int dp(final int v) {
        // Rounds to the nearest pixel, e.g. 64 dp at density 2.75 gives 176.
        return Math.round(v * act.getResources().getDisplayMetrics().density);
    }

    /** Останавливает загрузку и показывает пустую страницу. */
    private void blankPage() {
        web.stopLoading();
        web.loadUrl("about:blank");
    }

    /** Выбирает вкладку и через паузу снимает шот. */
    private void selectAndShot(final int index, final LinearLayout tab) {
        select(index);
        tab.postDelayed(() -> shot(tab), 1500);
    }

    private void paint() {
        for (int i = 0; i < tabs.length; i++) {
            // Skips slots that are not yet filled with a tab layout.
            if (!(tabs[i] instanceof LinearLayout)) continue;
            final boolean on = i == current;
            tabs[i].setSelected(on);
            // Child 0 is the icon and child 1 the label, following the order in which the
            // constructor adds them.
            final ImageView icon = (ImageView) ((LinearLayout) tabs[i]).getChildAt(0);
            icon.setImageResource(on ? ICONS_ON[i] : ICONS[i]);
            icon.setImageTintList(android.content.res.ColorStateList.valueOf(on ? PORCELAIN : MUTED));
            final TextView label = (TextView) ((LinearLayout) tabs[i]).getChildAt(1);
            label.setTextColor(on ? PORCELAIN : MUTED);
            label.setTypeface(Typeface.create(on ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        }
        place(placed >= 0);
    }

    private final LinearLayout row;

    private void place(final boolean animate) {
        final View tab = current >= 0 && current < tabs.length ? tabs[current] : null;
        if (tab == null || tab.getWidth() == 0) { pill.setVisibility(View.INVISIBLE); return; }
        final View icon = ((LinearLayout) tab).getChildAt(0);
        // The pill sits at the frame's origin, so translation alone moves it. tab.getLeft() is
        // relative to the row, so the row's offset is added. Example: tab left 292, tab width 270,
        // pill 176 gives x = 292 + 47 = 339.
        final float x = row.getLeft() + tab.getLeft() + (tab.getWidth() - pill.getWidth()) / 2f;
        // The pill's centre is aligned with the icon's centre.
        final float y = row.getTop() + tab.getTop() + icon.getTop()
            + (icon.getHeight() - pill.getHeight()) / 2f;
        pill.setVisibility(View.VISIBLE);
        // Cancels a running slide so it cannot override the new position.
        pill.animate().cancel();
        // Only X slides, and only when moving to a different tab after a first placement; Y and
        // every re-layout of the same tab snap at once.
        if (animate && placed >= 0 && placed != current) {
            pill.setTranslationY(y);
            pill.animate().translationX(x).setDuration(260)
                .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f)).start();
        } else {
            pill.setTranslationX(x);
            pill.setTranslationY(y);
        }
        placed = current;
    }

    /** Бар только под кабинетом и только без клавиатуры. */
    private void refresh() {
        bar.setVisibility(cabinet && !keyboard ? View.VISIBLE : View.GONE);
    }

    public void resume() {
    }

    public void pause() {
    }

    private void shot(final View v) {
        try {
            final Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(b);
            c.drawColor(COAL);
            v.draw(c);
            final File f = new File(act.getExternalFilesDir(null), "shot.png");
            try (FileOutputStream o = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        } catch (Exception e) {}
    }

    private static boolean signedIn() {
        final String c = CookieManager.getInstance().getCookie("https://app.service.example");
        // No cookies at all yields null and counts as signed out.
        return c != null && c.contains("sp_session=");
    }

    /** true — назад обработан здесь, WebView не двигать. */
    public boolean back() { return false; }

    public boolean demo() { return demo; }

    /** Если кабинет уже открыт — переход через pushState+popstate, иначе полная загрузка. */
    public void open(final String path) {
        // Returns 'ok' only when the body has class 'cab'. Then pushState runs just if the path
        // differs, so re-tapping the current tab does not add history. Any other case or a script
        // error returns 'no'.
        final String js = "(function(p){try{if(document.body&&document.body.classList.contains('cab')){"
            + "if(location.pathname!==p){history.pushState(null,'',p);"
            + "window.dispatchEvent(new PopStateEvent('popstate'));}return 'ok';}}catch(e){}return 'no';})('"
            + path + "')";
        web.evaluateJavascript(js, r -> {
            // The callback gets the script result as a JSON string, hence contains rather than
            // equals. A null or 'no' result loads the full URL.
            if (r == null || !r.contains("ok")) web.loadUrl("https://app.service.example" + path);
        });
    }

    public void outside() {
        // While demo is set the bar state is left unchanged.
        if (demo) return;
        cabinet = false;
        refresh();
    }

    public void route(final String url) {
        if (url == null || demo) return;
        String h = url;
        // Drops one trailing slash except on the root path, e.g. "/tarif/" becomes "/tarif", while
        // "/" stays "/".
        if (h.length() > 1 && h.endsWith("/")) h = h.substring(0, h.length() - 1);
        int hit = -1;
        // Only an exact match counts, so "/roliki?x=1" gives -1.
        for (int i = 0; i < PATHS.length; i++) if (PATHS[i].equals(h)) hit = i;
        // Without a match, cabinet is cleared and the bar hides, but current keeps the last tab.
        cabinet = hit >= 0 && signedIn();
        if (hit >= 0) current = hit;
        refresh();
        paint();
    }

    /** Тап не ждёт ответа от сайта: бар двигается немедленно, страница доезжает следом. */
    public void select(final int index) {
        // No bounds check: index must be a valid PATHS index, which the tab listeners guarantee.
        current = index;
        paint();
        // Runs after paint() so the pill starts moving before the page answers.
        if (!demo) open(PATHS[index]);
    }

}
