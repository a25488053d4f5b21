package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheBridgeOnTheSiteWithTheHiddenTabBar() throws Exception {
        final MainActivity a = Host.launch();
        assertEquals("https://app.service.example", shadowOf(Host.web(a)).getLastLoadedUrl());
        // The WebView's container now sits in a column: page, divider, bar (hidden until route()).
        final LinearLayout col = (LinearLayout) ((View) Host.web(a).getParent().getParent()).getParent();
        assertEquals(3, col.getChildCount());
        assertEquals(View.GONE, col.getChildAt(2).getVisibility());
        assertEquals(4, ((ViewGroup) ((ViewGroup) col.getChildAt(2)).getChildAt(1)).getChildCount());
    }
}
