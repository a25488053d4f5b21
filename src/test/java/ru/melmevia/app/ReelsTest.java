/*
 * Runs the reels check through WorkManager against the site stub. The app registers a notification
 * channel and a periodic job, and going to the background adds a one-off soon job. The job reads
 * api/reels, keeps the ready ids in the sp_shell preferences and notifies about reels that are
 * newly ready. Host.online is called on every wait pass because the jobs need their network
 * constraint met.
 */
package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReelsTest {
    private static WorkInfo work(String name) throws Exception {
        // Returns the first WorkInfo under the unique work name; it fails with an index error if
        // nothing was enqueued.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get().get(0);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_shell", Context.MODE_PRIVATE);
    }

    /**
     * Builds the stub's api/reels body from id, status pairs: reels("a", "ready") gives
     * {"reels":[{"id":"a","status":"ready"}]}. The number of arguments must be even.
     */
    private static String reels(String... idStatus) {
        final StringBuilder b = new StringBuilder("{\"reels\":[");
        for (int i = 0; i < idStatus.length; i += 2) {
            b.append(i == 0 ? "" : ",").append("{\"id\":\"").append(idStatus[i]).append("\",\"status\":\"").append(idStatus[i + 1]).append("\"}");
        }
        return b.append("]}").toString();
    }

    @Test
    public void aNewlyReadyReelIsNotifiedWhileTheAppIsAwayAndTheTapOpensReels() throws Exception {
        Host.signIn();
        Host.site(null);
        Host.serve("api/reels", reels("a", "ready", "b", "building"));
        final ActivityController<MainActivity> c = Host.start();
        final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("reels"));
        assertEquals(Duration.ofMinutes(30).toMillis(), work("sp-reels-periodic").getPeriodicityInfo().getRepeatIntervalMillis());
        // The periodic check runs first, in front: the ready ids become the baseline, nothing is notified.
        Host.until(() -> { Host.online(); return prefs().contains("ready"); });

        // Reel c becomes ready while the app is away; reel a was already in the baseline.
        Host.serve("api/reels", reels("a", "ready", "b", "building", "c", "ready"));
        c.pause();
        // Pausing enqueues the soon check 60 seconds out, and the looper is then moved on by that
        // minute.
        assertEquals(Duration.ofSeconds(60).toMillis(), work("sp-reels-soon").getInitialDelayMillis());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Host.until(() -> { Host.online(); return shadowOf(nm).getNotification(1001) != null; });
        final Notification n = shadowOf(nm).getNotification(1001);
        assertEquals("reels", n.getChannelId());
        // Only c is new, so the count is 1.
        assertEquals("Готово: 1 ролик. Откройте, чтобы посмотреть.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shadowOf(nm).size());
        // Two requests in all: the first periodic check and the soon one.
        assertEquals(2, Host.site.asked.stream().filter("/api/reels"::equals).count());
        // b is still building: the next check comes in two minutes.
        Host.until(() -> work("sp-reels-soon").getInitialDelayMillis() == 120_000);

        // The tap's intent opens /roliki and clears the notification.
        c.newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
        assertEquals("https://app.service.example/roliki", shadowOf(Host.web(c.get())).getLastLoadedUrl());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void withoutTheSessionCookieTheCheckAsksNothing() throws Exception {
        Host.site(null);
        Host.serve("api/reels", reels("a", "ready"));
        Host.start();
        // Waits for the periodic job to run once, which shows as its next schedule time moving on.
        final long next = work("sp-reels-periodic").getNextScheduleTimeMillis();
        Host.until(() -> { Host.online(); return work("sp-reels-periodic").getNextScheduleTimeMillis() > next; });
        // Without sp_session the job ends without a request and leaves no baseline.
        assertFalse(Host.site.asked.contains("/api/reels"));
        assertFalse(prefs().contains("ready"));
    }

    @Test
    public void theCountTakesTheRussianPlural() throws Exception {
        // word is private and static, so it is reached by reflection.
        final Method word = ReelsWorker.class.getDeclaredMethod("word", int.class);
        word.setAccessible(true);
        // Pairs n[i] with w[i]. Endings in 1 (but not 11) take the singular, 2 to 4 (but not 12 to
        // 14) the second form, and the rest, 0 and 11 to 14 included, the third. The last two
        // digits decide, as 111 and 112 show.
        final int[] n = {1, 21, 101, 2, 4, 22, 0, 5, 11, 12, 14, 111, 112};
        final String[] w = {"ролик", "ролик", "ролик", "ролика", "ролика", "ролика",
            "роликов", "роликов", "роликов", "роликов", "роликов", "роликов", "роликов"};
        for (int i = 0; i < n.length; i++) assertEquals(String.valueOf(n[i]), w[i], word.invoke(null, n[i]));
    }
}
