/*
 * Checks for a newer build at most once per EVERY window and offers it in a dialog. run() fetches
 * the version JSON on a background thread, picks the entry for the installer reported by source(),
 * and posts the result to the main thread, which stores the check time and calls offer(). The
 * static busy and shown flags stop a second check or dialog from starting while one is in flight
 * or on screen; shown is reset when UpdateDismissListener calls dismissed().
 */
package ru.melmevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Не чаще раза в EVERY читаем mobile-version.json и предлагаем обновиться.
final class UpdateCheck {
    /**
     * Six hours between checks.
     */
    private static final long EVERY = 6 * 60 * 60 * 1000L;
    /**
     * Three days during which a build postponed with Later is not offered again.
     */
    private static final long LATER = 72 * 60 * 60 * 1000L;
    private static boolean busy = false;
    private static boolean shown = false;

    private UpdateCheck() {}

    /** Определяем, из какого магазина мы установлены (или откуда скачан APK). */
    public static String[] source(Context c) {
        // Returns two items: the key that selects the entry in the version JSON, and the installer
        // package for market links, or "file" with null when the installer is unknown or cannot be
        // read.
        String pkg = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 30) pkg = c.getPackageManager().getInstallSourceInfo(c.getPackageName()).getInstallingPackageName();
            else pkg = c.getPackageManager().getInstallerPackageName(c.getPackageName());
        } catch (Exception ignored) {}
        if ("ru.vk.store".equals(pkg)) return new String[]{"rustore", pkg};
        if ("com.huawei.appmarket".equals(pkg)) return new String[]{"appgallery", pkg};
        if ("com.hihonor.appmarket".equals(pkg)) return new String[]{"honor", pkg};
        return new String[]{"file", null};
    }

    public static void run(Activity a) {
        if (busy || shown) return;
        SharedPreferences p = a.getSharedPreferences("sp_update", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Skips when the last successful check is less than EVERY old; the now >= checked test
        // lets a check run if the clock is behind the stored time. Example: checked at 1,000,000
        // ms and now 5,000,000 ms gives 4,000,000 < 21,600,000, so it returns.
        if (now - p.getLong("checked", 0) < EVERY && now >= p.getLong("checked", 0)) return;
        // Cleared only in the callback posted to the main thread, so calls made while a request is
        // running are ignored.
        busy = true;
        final String[] src = source(a);
        new Thread(() -> {
            JSONObject self = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(SpShellPlugin.ORIGIN + "/mobile-version.json").openConnection();
                c.setConnectTimeout(10_000); c.setReadTimeout(10_000);
                c.setRequestProperty("User-Agent", "BrightMarketApp/1.5.0 (android; ru)");
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                        byte[] chunk = new byte[4096]; int n;
                        while ((n = in.read(chunk)) > 0 && buf.size() < 64 * 1024) buf.write(chunk, 0, n);
                        JSONObject j = new JSONObject(buf.toString("UTF-8"));
                        JSONObject android_ = j.optJSONObject("android");
                        // Null when the body has no android object or no entry for this installer
                        // key.
                        self = android_ == null ? null : android_.optJSONObject(src[0]);
                    }
                }
                c.disconnect();
            } catch (Exception ignored) {}
            final JSONObject result = self;
            new Handler(Looper.getMainLooper()).post(() -> {
                busy = false;
                if (result == null) return;
                // The time is stored only after a usable result, so failed checks are retried on
                // the next run.
                p.edit().putLong("checked", System.currentTimeMillis()).apply();
                offer(a, p, result, src[1]);
            });
        }, "sp-update").start();
    }

    private static void offer(Activity a, SharedPreferences p, JSONObject self, String market) {
        int latest = self.optInt("build", 0);
        int required = self.optInt("required", 0);
        // The installed build is 7: nothing is offered unless latest is higher, and the activity
        // must still be alive to host the dialog.
        if (latest <= BuildConfig.VERSION_CODE || a.isFinishing() || a.isDestroyed()) return;
        // Сборка ниже required — обновление обязательное.
        boolean force = BuildConfig.VERSION_CODE < required;
        long now = System.currentTimeMillis();
        // После «Позже» ту же сборку не предлагаем в течение LATER;
        // на обязательное обновление это не действует.
        if (!force && p.getInt("later_build", 0) == latest && now - p.getLong("later_at", 0) < LATER) return;
        String url = self.optString("url", "");
        String ver = self.optString("version", "");
        AlertDialog.Builder b = new AlertDialog.Builder(a)
            .setTitle("Вышло обновление")
            .setMessage((ver.isEmpty() ? "Вышла новая версия приложения." : "Вышла версия " + ver + ".")
                + (force ? " Эта версия больше не поддерживается, обновите приложение, чтобы продолжить." : " Обновление займёт около минуты."))
            .setCancelable(!force)
            .setPositiveButton("Обновить", null);
        if (!force) b.setNegativeButton("Позже", (d, w) -> p.edit().putInt("later_build", latest).putLong("later_at", System.currentTimeMillis()).apply());
        AlertDialog dlg = b.create();
        dlg.setOnDismissListener(new UpdateDismissListener());
        // Stays true until the dialog is dismissed, blocking further checks in the meantime.
        shown = true;
        dlg.show();
        // The listener is replaced after show() because the buttons exist only then; replacing it
        // removes the automatic dismiss, so a forced dialog stays open after Update.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            open(a, market, url);
            if (!force) dlg.dismiss();
        });
    }

    public static void dismissed(DialogInterface d) {
        shown = false;
    }

    private static void open(Activity a, String market, String url) {
        if (market != null) {
            // With a known installer, opens the market details page restricted to that installer's
            // package; on failure it falls through to the web link.
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName())).setPackage(market)); return; }
            catch (Exception ignored) {}
        }
        try {
            String target = url.startsWith("https://") ? url
                : "https://www.rustore.ru/catalog/app/" + a.getPackageName();
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (Exception ignored) {}
    }
}
