/*
 * Drives the tab bar under the page. Its visibility and selected tab follow the route, whether set
 * by ui.route, by the plugin's route call or by a loaded page, and only while the session cookie
 * is set. A tap selects its tab at once and then asks the page, by script, whether it can navigate
 * in place. The insets test feeds window insets to the column's parent to check its padding and
 * when the keyboard hides the bar.
 */
package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabBarTest {
    @Test
    public void signedInOnATabPathTheBarShowsAndATapSelectsAtOnceThenLoads() throws Exception {
        Host.signIn();
        final MainActivity a = Host.launch();
        Host.page(a, SpShellPlugin.ORIGIN + "/roliki");
        assertEquals(View.VISIBLE, Host.bar(a).getVisibility());
        // Tab 1 stands for /roliki.
        assertTrue(Host.tab(a, 1).isSelected());

        // The selection moves before the page answers the evaluated script.
        Host.tab(a, 2).performClick();
        assertTrue(Host.tab(a, 2).isSelected());
        assertFalse(Host.tab(a, 1).isSelected());
        // The page answers 'no' (no cabinet in the body): the tab's page is loaded whole.
        shadowOf(Host.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        // Tab 2 stands for /tarif.
        assertEquals("https://app.service.example/tarif", shadowOf(Host.web(a)).getLastLoadedUrl());
        // 'ok': the page navigated in place, nothing is loaded.
        Host.tab(a, 3).performClick();
        // Tab 3 got ok back, so the last loaded URL stays /tarif.
        shadowOf(Host.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertEquals("https://app.service.example/tarif", shadowOf(Host.web(a)).getLastLoadedUrl());
    }

    @Test
    public void routeShowsTheBarOnlyOnTabPathsSignedIn() throws Exception {
        Host.signIn();
        final MainActivity a = Host.launch();
        // A trailing slash still matches the /tarif tab.
        a.ui.route("/tarif/");
        assertEquals(View.VISIBLE, Host.bar(a).getVisibility());
        assertTrue(Host.tab(a, 2).isSelected());
        // An unknown path hides the bar and keeps the tab.
        a.ui.route("/tarif/x");
        assertEquals(View.GONE, Host.bar(a).getVisibility());
        assertTrue(Host.tab(a, 2).isSelected());
        // The root path shows the bar while the cookie is set; once all cookies are removed, it
        // hides.
        a.ui.route("/");
        assertEquals(View.VISIBLE, Host.bar(a).getVisibility());
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        a.ui.route("/");
        assertEquals(View.GONE, Host.bar(a).getVisibility());
    }

    @Test
    public void routeSyncsFromThePageAndHidesOffTheSite() throws Exception {
        Host.signIn();
        final MainActivity a = Host.launch();
        Host.loaded(a);
        // The script injected after the load starts with a guard, so a second injection on the
        // same page does nothing.
        assertTrue(shadowOf(Host.web(a)).getLastEvaluatedJavascript().startsWith("(function(){if(window.SPNative)return;"));
        final JSONObject r = Host.call(a, "route", "{\"path\":\"/nastroiki\"}");
        assertTrue(r.toString(), r.getBoolean("success"));
        Host.idle();
        assertEquals(View.VISIBLE, Host.bar(a).getVisibility());
        assertTrue(Host.tab(a, 3).isSelected());
        // A page off the site hides the bar.
        Host.page(a, "https://example.org/help");
        assertEquals(View.GONE, Host.bar(a).getVisibility());
    }

    @Test
    public void systemBarsPadTheColumnAndATallerKeyboardPadsByItsHeightAndHidesTheBar() throws Exception {
        Host.signIn();
        final MainActivity a = Host.launch();
        a.ui.route("/");
        // The column's parent, which takes the insets as its padding.
        final View root = (View) Host.bar(a).getParent().getParent();
        final WindowInsetsCompat.Builder in = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 30))
            .setVisible(WindowInsetsCompat.Type.ime(), true);
        // The top padding of 24 comes from the status bar. The bottom takes the larger of the
        // system bar's 48 and the visible keyboard's 30, which is 48, and the bar stays. The
        // system bar insets come back consumed.
        WindowInsetsCompat out = ViewCompat.dispatchApplyWindowInsets(root, in.build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
        assertEquals(View.VISIBLE, Host.bar(a).getVisibility());
        assertEquals(Insets.NONE, out.getInsets(WindowInsetsCompat.Type.systemBars()));

        // A keyboard of 900 is taller than the system bar: the padding becomes 900, the bar hides
        // and the keyboard insets are consumed.
        out = ViewCompat.dispatchApplyWindowInsets(root, in.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        assertEquals(900, root.getPaddingBottom());
        assertEquals(View.GONE, Host.bar(a).getVisibility());
        assertEquals(Insets.NONE, out.getInsets(WindowInsetsCompat.Type.ime()));
        // A hidden keyboard counts for nothing, however tall.
        ViewCompat.dispatchApplyWindowInsets(root, in.setVisible(WindowInsetsCompat.Type.ime(), false).build());
        // The hidden keyboard leaves the bottom to the system bar's 48, and the bar comes back.
        assertEquals(48, root.getPaddingBottom());
        assertEquals(View.VISIBLE, Host.bar(a).getVisibility());
    }
}
