/*
 * Robolectric tests of the update offer that MainActivity shows on resume. Each test stages a
 * mobile-version.json body through Host, starts the activity and waits for the newest AlertDialog.
 * It then presses a button and checks the started Intent, the dialog's state or the "sp_update"
 * preferences. Content is served before start() because the check runs on the first resume.
 */
package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Builds the version JSON, with key choosing the entry. For example, version("file", 8, 0, "")
     * gives {"android":{"file":{"build":8,"required":0,"version":"1.6.0","url":""}}}.
     */
    private static String version(String key, int build, int required, String url) {
        return "{\"android\":{\"" + key + "\":{\"build\":" + build + ",\"required\":" + required
            + ",\"version\":\"1.6.0\",\"url\":\"" + url + "\"}}}";
    }

    private static AlertDialog offered() throws Exception {
        // The check runs off the test thread, so this polls for a dialog. After resumeLater's
        // reset, only a dialog shown since then counts.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_update", Context.MODE_PRIVATE);
    }

    /** The next resume checks again, as it would six hours later. */
    private static void resumeLater(ActivityController<MainActivity> c) throws Exception {
        Host.idle();
        // Seven hours back is past the six-hour interval, so the next resume checks again.
        final long stale = System.currentTimeMillis() - 7 * 3600_000L;
        prefs().edit().putLong("checked", stale).apply();
        // Clearing the last dialog means a null afterwards proves this resume offered nothing.
        ShadowAlertDialog.reset();
        c.pause().resume();
        // The check has finished only once "checked" is rewritten with a newer time, so the
        // assertions that follow see its result.
        Host.until(() -> prefs().getLong("checked", 0) > stale);
    }

    @Test
    public void resumeOffersTheSitesNewerBuildAndUpdateOpensItsLink() throws Exception {
        Host.site(null);
        Host.serve("mobile-version.json", version("file", 8, 0, "https://app.service.example/app.apk"));
        final MainActivity a = Host.start().get();
        final AlertDialog d = offered();
        assertTrue(shadowOf(d).getMessage().toString().contains("1.6.0"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("https://app.service.example/app.apk", open.getDataString());
        assertFalse(d.isShowing());
    }

    @Test
    public void checksAtMostOnceIn6hAndAFailedCheckIsRetriedOnTheNextResume() throws Exception {
        Host.site(null);
        final ActivityController<MainActivity> c = Host.start();
        // Nothing is served yet, so this first request fails and stores no "checked" time. That
        // lets the next resume ask again.
        Host.until(() -> Host.site.asked.size() == 1);
        Host.serve("mobile-version.json", version("file", 7, 0, ""));
        c.pause().resume();
        Host.until(() -> Host.site.asked.size() == 2);
        // Build 7 draws no dialog, as the final assertNull shows, but the check is still recorded
        // here.
        Host.until(() -> prefs().contains("checked"));
        c.pause().resume();
        // A third request would come asynchronously, so the test waits before asserting that none
        // was made.
        Thread.sleep(300);
        assertEquals(2, Host.site.asked.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterHidesThatBuildFor72hButNotANewerOne() throws Exception {
        Host.site(null);
        Host.serve("mobile-version.json", version("file", 8, 0, ""));
        final ActivityController<MainActivity> c = Host.start();
        offered().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        resumeLater(c);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Moving later_at 73 hours back passes the 72-hour hiding window, so the same build 8 is
        // offered again.
        prefs().edit().putLong("later_at", System.currentTimeMillis() - 73 * 3600_000L).apply();
        resumeLater(c);
        offered().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Build 9 is newer than the build dismissed with Later, so it is offered right away
        // despite the fresh later_at.
        Host.serve("mobile-version.json", version("file", 9, 0, ""));
        resumeLater(c);
        offered();
    }

    @Test
    public void aBuildBelowRequiredIsForcedAndTheDialogStaysAfterUpdate() throws Exception {
        Host.site(null);
        Host.serve("mobile-version.json", version("file", 9, 8, "http://app.service.example/app.apk"));
        final MainActivity a = Host.start().get();
        final AlertDialog d = offered();
        // With required 8, the offer has no Later button and can't be cancelled.
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A forced update keeps its dialog after Update is pressed.
        assertTrue(d.isShowing());
        // Not an https link: the store page.
        assertEquals("https://www.rustore.ru/catalog/app/ru.melmevia.app", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void theInstallerPicksItsEntryAndItsMarketPage() throws Exception {
        // With ru.vk.store as the installer, the rustore entry (build 8) is used instead of the
        // file entry (build 9). The link goes to that store's market page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setInstallSourceInfo(BuildConfig.APPLICATION_ID, "ru.vk.store", "ru.vk.store");
        Host.site(null);
        Host.serve("mobile-version.json", "{\"android\":{\"file\":{\"build\":9},\"rustore\":{\"build\":8}}}");
        final MainActivity a = Host.start().get();
        final AlertDialog d = offered();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=ru.melmevia.app", open.getDataString());
        assertEquals("ru.vk.store", open.getPackage());
    }
}
