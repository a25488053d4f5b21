/*
 * Checks the window MainActivity sets up when launched from the launcher: the site's origin in the
 * WebView, the shell's suffix on the user agent, a transparent status bar and the view tree around
 * the page.
 */
package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheBridgeOnTheSiteWithThePluginAndTheHiddenTabBar() throws Exception {
        final MainActivity a = Host.launch();
        assertEquals("https://app.service.example", shadowOf(Host.web(a)).getLastLoadedUrl());
        assertTrue(Host.web(a).getSettings().getUserAgentString().endsWith(" BrightMarketApp/1.5.0 (android; ru)"));
        assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
        // The WebView's container sits in a column: page, divider, the bar of four tabs (hidden).
        final ViewGroup col = (ViewGroup) Host.bar(a).getParent();
        // The WebView sits one level inside the column's first child, not directly in the column.
        assertEquals(Host.web(a).getParent(), ((ViewGroup) col.getChildAt(0)).getChildAt(0));
        assertEquals(3, col.getChildCount());
        assertEquals(View.GONE, Host.bar(a).getVisibility());
        assertEquals(4, ((ViewGroup) Host.bar(a).getChildAt(1)).getChildCount());
    }
}
