/*
 * Calls SpShellPlugin methods the way the page does, through Capacitor's bridge via Host.call, and
 * reads what the page would get back: data on success or an error message. It also covers the
 * notification prompt that follows a page load and the downloads the page starts, which go to the
 * DownloadManager. Shadows of the activity, the system services and the toast record the effects
 * the tests assert.
 */
package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Makes the NotificationManager report notifications as disabled. It is called before launch,
     * so the shell sees them off from the start.
     */
    private static void notificationsOff() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    }

    @Test
    public void infoTellsTheShellsBuildAndNotificationState() throws Exception {
        // Notifications are left on here, so the notifications flag reports true.
        final JSONObject info = Host.call(Host.launch(), "info", "{}").getJSONObject("data");
        assertEquals("android", info.getString("platform"));
        assertEquals("ru", info.getString("store"));
        assertEquals("1.5.0", info.getString("version"));
        assertEquals(7, info.getInt("build"));
        assertTrue(info.getBoolean("notifications"));
    }

    @Test
    public void shareRejectsNothingToShareElseOpensTheChooser() throws Exception {
        final MainActivity a = Host.launch();
        // Whitespace-only text with an empty url counts as nothing to share, and the call fails
        // with an error message instead of data.
        final JSONObject empty = Host.call(a, "share", "{\"text\":\" \",\"url\":\"\"}");
        assertFalse(empty.getBoolean("success"));
        assertEquals("Нечем поделиться", empty.getJSONObject("error").getString("message"));
        assertTrue(Host.call(a, "share", "{\"text\":\"Ролик\",\"url\":\"https://app.service.example/r/1\"}").getBoolean("success"));
        final Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent, whose text is the text, a newline and then the
        // url.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ролик\nhttps://app.service.example/r/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveVideoRejectsNonHttpsElseDownloads() throws Exception {
        final MainActivity a = Host.launch();
        // Plain http is refused before anything is queued.
        final JSONObject http = Host.call(a, "saveVideo", "{\"url\":\"http://app.service.example/v.mp4\"}");
        assertEquals("Нужен адрес https", http.getJSONObject("error").getString("message"));
        assertTrue(Host.call(a, "saveVideo", "{\"url\":\"https://app.service.example/v.mp4\"}").getBoolean("success"));
        final ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        // The https call enqueues exactly one request, typed video/mp4.
        assertEquals(1, dm.getRequestCount());
        assertEquals("video/mp4", shadowOf(dm.getRequest(0)).getMimeType());
    }

    @Test
    public void requestNotificationsPromptsElseOpensTheAppsNotificationSettings() throws Exception {
        notificationsOff();
        final MainActivity a = Host.launch();
        // With notifications off and the permission not yet granted, the call shows the system
        // prompt and answers asked true, with notifications still false.
        JSONObject r = Host.call(a, "requestNotifications", "{}").getJSONObject("data");
        assertTrue(r.getBoolean("asked"));
        assertFalse(r.getBoolean("notifications"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Allowed, yet notifications are off: no prompt, the settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted but notifications still off, no prompt is shown (asked
        // false). The app's notification settings screen for this package opens instead.
        r = Host.call(a, "requestNotifications", "{}").getJSONObject("data");
        assertFalse(r.getBoolean("asked"));
        final Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(BuildConfig.APPLICATION_ID, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void thePagePromptsForNotificationsOnceAndOnlySignedIn() throws Exception {
        notificationsOff();
        MainActivity a = Host.launch();
        // Without the session cookie, a finished page load asks for nothing.
        Host.loaded(a);
        assertNull(shadowOf(a).getLastRequestedPermission());
        Host.signIn();
        // Once signed in, the next finished load asks for POST_NOTIFICATIONS.
        Host.loaded(a);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A new launch against the same site, with notifications still off, does not ask again:
        // the once-only state outlasts the activity.
        a = Host.start().get();
        Host.loaded(a);
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void pageDownloadsGoToTheDownloadManagerWithTheCookieOnlyForTheSite() throws Exception {
        Host.signIn();
        // A cookie for another host, to check that it never travels with the site's downloads or
        // its own.
        CookieManager.getInstance().setCookie("https://cdn.example", "k=v; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        final MainActivity a = Host.launch();
        final ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        // The site's http URL is dropped and no request is queued.
        shadowOf(Host.web(a)).getDownloadListener().onDownloadStart("http://app.service.example/f.pdf", "UA", null, "application/pdf", 1);
        assertEquals(0, dm.getRequestCount());
        shadowOf(Host.web(a)).getDownloadListener().onDownloadStart("https://app.service.example/f.pdf", "UA", null, "application/pdf", 1);
        shadowOf(Host.web(a)).getDownloadListener().onDownloadStart("https://cdn.example/g.pdf", "UA", null, "application/pdf", 1);
        assertEquals(2, dm.getRequestCount());
        final ShadowDownloadManager.ShadowRequest own = shadowOf(dm.getRequest(0)), other = shadowOf(dm.getRequest(1));
        // The site's download carries its session cookie and the page's user agent. It is saved
        // under Download/BrightMarket with the file's own name.
        assertTrue(own.getRequestHeaders().contains(Pair.create("Cookie", "sp_session=s1")));
        assertTrue(own.getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
        assertEquals("application/pdf", own.getMimeType());
        assertTrue(own.getDestination().getPath().endsWith("/Download/BrightMarket/f.pdf"));
        // The other host's download goes without any Cookie header, and the latest toast names
        // that file.
        assertFalse(other.getRequestHeaders().stream().anyMatch(h -> h.first.equals("Cookie")));
        assertEquals("Скачиваем: g.pdf. Файл будет в папке «Загрузки».", ShadowToast.getTextOfLatestToast());
    }
}
