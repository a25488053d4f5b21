/*
 * Drives MainActivity under Robolectric through back presses and renderer crashes, each launched
 * by Host against a fresh site stub. The back test checks that the WebView's history is used
 * before the task goes to the background. The crash test reports crashes through the WebView
 * client and moves the shadow clock between them, to check when a crash recreates the activity and
 * when it finishes it.
 */
package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.RenderProcessGoneDetail;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Test
    public void backGoesThroughWebViewHistoryThenMovesTheTaskBack() throws Exception {
        final MainActivity a = Host.launch();
        shadowOf(Host.web(a)).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(Host.web(a)).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // With no history left, the next press moves the task back and the activity stays alive.
        shadowOf(Host.web(a)).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test
    public void rendererCrashRecreatesAndTheThirdWithin90sEachFinishes() throws Exception {
        Host.site(null);
        final ActivityController<MainActivity> c = Host.start();
        // The crash count is static and outlives each activity, so it is cleared before the first
        // crash.
        MainActivity.setGoneCount(0);
        crash(c);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        crash(c);
        // A gap of 100 seconds restarts the count, so the second crash leaves it at 1, not 2.
        assertEquals(1, MainActivity.goneCount());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(89));
        crash(c);
        assertFalse(c.get().isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(89));
        // With gaps of 89 seconds the count grows to 2 and then 3, and the third crash finishes
        // the activity instead of recreating it.
        crash(c);
        assertEquals(3, MainActivity.goneCount());
        assertTrue(c.get().isFinishing());
    }

    private static void crash(ActivityController<MainActivity> c) {
        final MainActivity before = c.get();
        // A return of true means the crash was handled. The WebView is taken from the instance
        // current at the crash, before idling runs what follows.
        assertTrue(shadowOf(Host.web(before)).getWebViewClient().onRenderProcessGone(Host.web(before), new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        Host.idle();
    }
}
