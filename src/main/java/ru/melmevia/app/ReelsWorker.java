/*
 * Polls the cabinet's reels endpoint in the background, using the WebView's session cookie, and
 * posts one local notification when reels newly reach the ready state. The static helpers create
 * the notification channel and enqueue the worker either every 30 minutes or once after a delay.
 * doWork fetches the list, compares the ready ids with the set saved in shared preferences by the
 * previous run, then saves the new set. While any reel is queued or building and the app is not on
 * screen, doWork re-enqueues itself two minutes out, so checks come more often until the work
 * finishes.
 */
package ru.melmevia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновая проверка готовности заказанных роликов через API кабинета
 * с локальным уведомлением «Ролик готов».
 */
public class ReelsWorker extends Worker {

    /**
     * Channel id shared by channel() and show(); on Android 8 and later, channel() must have run
     * before notifications on this channel can appear.
     */
    static final String CHANNEL = "reels";
    /**
     * Fixed id, so each new notification replaces the previous one instead of stacking.
     */
    static final int NOTE_ID = 1001;
    /**
     * Unique work names; the two schedules are tracked separately, so a pending one-off check does
     * not disturb the periodic one.
     */
    private static final String PERIODIC = "sp-reels-periodic";
    private static final String SOON = "sp-reels-soon";

    public ReelsWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    public static void channel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Готовые ролики",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Сообщаем, когда заказанные ролики собраны");
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** Разово, через заданное время — поймать короткий «на сборке». */
    public static void soon(Context ctx, int seconds) {
        // REPLACE cancels any pending one-off check and restarts the delay, so repeated calls
        // leave a single run set for the latest seconds value.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
                SOON, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ReelsWorker.class)
                        .setInitialDelay(seconds, TimeUnit.SECONDS)
                        .setConstraints(constraints())
                        .build());
    }

    /** Периодически, раз в 30 минут. */
    public static void periodic(Context ctx) {
        // KEEP leaves an existing periodic schedule untouched, so calling this on every launch
        // does not reset its timing.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ReelsWorker.class, 30, TimeUnit.MINUTES)
                        .setConstraints(constraints())
                        .build());
    }

    private static Constraints constraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(SpShellPlugin.ORIGIN);
            // Without the sp_session cookie there is no logged-in session, so the run ends without
            // any network request.
            if (cookies == null || !cookies.contains("sp_session=")) return Result.success();

            HttpURLConnection c = (HttpURLConnection)
                    new URL(SpShellPlugin.ORIGIN + "/api/reels").openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("Cookie", cookies);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "ShellApp/1.5.0 (android; ru; background)");
            // Any answer other than 200 counts as nothing to report. Every path returns success,
            // so WorkManager never retries, and the next check comes only from the schedules.
            if (c.getResponseCode() != 200) { c.disconnect(); return Result.success(); }

            String body; // читаем потоком лимитом 2 МБ
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192]; int n, total = 0;
                // A chunk that would bring the total to 2,000,000 bytes or more is dropped and
                // reading stops; a body cut off this way usually fails to parse and the run ends
                // in the catch.
                while ((n = in.read(b)) > 0) { total += n; if (total >= 2_000_000) break; out.write(b, 0, n); }
                body = out.toString("UTF-8");
            }
            c.disconnect();

            JSONArray reels = new org.json.JSONObject(body).optJSONArray("reels");
            if (reels == null) return Result.success();

            boolean building = false;
            HashSet<String> ready = new HashSet<>();
            for (int i = 0; i < reels.length(); i++) {
                org.json.JSONObject it = reels.optJSONObject(i);
                if (it == null) continue;
                String st = it.optString("status");
                if ("ready".equals(st)) ready.add(it.optString("id"));
                else if ("queued".equals(st) || "building".equals(st)) building = true;
            }

            SharedPreferences p = ctx.getSharedPreferences("sp_shell", Context.MODE_PRIVATE);
            Set<String> prev = p.getStringSet("ready", null);
            int fresh = 0;
            // On the first run there is no saved set, so nothing counts as fresh and the current
            // ready ids only become the baseline. Example: saved {a, b}, now ready {b, c, d} gives
            // fresh = 2.
            if (prev != null) for (String id : ready) if (!prev.contains(id)) fresh++;
            // The saved set is replaced, not merged, so an id that drops out of ready and later
            // returns counts as fresh again.
            p.edit().putStringSet("ready", ready).apply();

            // Уведомление — только когда приложение не на экране.
            if (fresh > 0 && !SpShellPlugin.foreground) show(ctx, fresh);
            // Пока что-то собирается — прийти ещё раз через две минуты.
            if (building && !SpShellPlugin.foreground) soon(ctx, 120);
            return Result.success();
        } catch (Exception e) {
            return Result.success();
        }
    }

    private static void show(Context ctx, int n) {
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("sp_path", "/roliki")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with UPDATE_CURRENT reuses one PendingIntent and refreshes its extras on
        // each call.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_sp)
                .setColor(NativeUi.COAL)
                .setContentTitle(n == 1 ? "Ролик готов" : "Ролики готовы")
                .setContentText("Готово: " + n + " " + word(n) + ". Откройте, чтобы посмотреть.")
                .setAutoCancel(true)
                .setContentIntent(pi);

        try {
            // Missing notification permission raises SecurityException on newer Android; it is
            // swallowed so the worker still succeeds.
            NotificationManagerCompat.from(ctx).notify(NOTE_ID, b.build());
        } catch (SecurityException e) {
            // нет разрешения на уведомления — молча пропускаем
        }
    }

    private static String word(int n) {
        // Picks the Russian plural form. Counts such as 1, 21 and 101 take the first form, 2–4 and
        // 22–24 take the second, and 0, 5–20 take the third. m excludes 11–14, so 13 gives k=3 and
        // m=13 and falls through to the third form.
        int m = n % 100, k = n % 10;
        if (k == 1 && m != 11) return "ролик";
        if (k >= 2 && k <= 4 && (m < 12 || m > 14)) return "ролика";
        return "роликов";
    }
}
