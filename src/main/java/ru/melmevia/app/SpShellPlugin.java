/*
 * Connects the web app in the WebView with native Android features. load() sets up the WebView and
 * registers a page listener that injects the page shim, syncs the native UI route and replays a
 * deep link held in pendingUrl; the shim then reports in-page navigation back through route().
 * Lifecycle callbacks toggle foreground, pause or resume the native UI, and reload after a return
 * from the payment host, which shouldOverrideLoad records in payOpened. Methods called from the
 * page handle the notification permission, sharing, app info and video downloads, while each
 * navigation is routed to the WebView, a browser tab or an external app.
 */
package ru.melmevia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

@CapacitorPlugin(name = "SpShell")
public class SpShellPlugin extends Plugin {

    /**
     * Intent extra holding an in-app path; target() accepts it only as an absolute path and
     * prefixes it with ORIGIN.
     */
    static final String EXTRA_PATH = "sp_path";
    /**
     * Preferences file where askNotifications() records that the one automatic permission prompt
     * was already shown.
     */
    static final String PREFS = "sp_shell";

    /**
     * Deep link taken from the launch intent in load(); it is loaded once after a page finishes
     * and then cleared.
     */
    private String pendingUrl;

    /**
     * Set true in handleOnResume and false in handleOnPause; volatile so reads from other threads
     * see the latest value.
     */
    static volatile boolean foreground = false;

    @Override public void load() {
        WebView wv = this.bridge.getWebView();
        // Appending to the default agent keeps the WebView's own tokens and adds the shell's
        // marker to every request.
        wv.getSettings().setUserAgentString(
            wv.getSettings().getUserAgentString() + " BrightMarketApp/1.5.0 (android; ru)");

        // Downloads started by the page go to download(), which enqueues https URLs with the
        // system download manager.
        wv.setDownloadListener((url, agent, disposition, mime, len) ->
            download(getContext(), url, agent, disposition, mime));

        // Only read here; loading is deferred to onPageLoaded so it does not compete with the
        // start page.
        pendingUrl = target(getActivity().getIntent());

        // Скрипт ставится до начала загрузки документа, если WebView это умеет;
        // на старых WebView шаг молча пропускается.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(wv, shim(),
                    Collections.singleton(ORIGIN));
            }
        } catch (Exception ignored) {}

        // Both callbacks re-run shim(); its SPNative guard means only the first run in a document
        // has effect, so injecting at document start, page start and page load is not duplicated.
        // Added once the bridge is built: Capacitor's Bridge.Builder replaces the listener list after
        // the plugins have loaded.
        this.bridge.executeOnMainThread(() -> this.bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageStarted(WebView view) {
                view.evaluateJavascript(shim(), null);
            }

            @Override public void onPageLoaded(WebView view) {
                view.evaluateJavascript(shim(), null);
                NativeUi ui = ((MainActivity) getActivity()).ui;
                if (ui != null) {
                    Uri u = view.getUrl() == null ? null : Uri.parse(view.getUrl());
                    // Own-host pages report their path, with a missing or empty path becoming "/";
                    // any other page calls ui.outside().
                    if (own(u)) ui.route(u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath());
                    else ui.outside();
                }
                if (pendingUrl != null) {
                    // pendingUrl is cleared before loadUrl so the onPageLoaded that follows for
                    // the deep link does not load it again; that later call reaches
                    // askNotifications instead.
                    String url = pendingUrl;
                    pendingUrl = null;
                    view.loadUrl(url);
                } else {
                    // Non-forced request: prompts at most once and only when the session cookie is
                    // present.
                    askNotifications(false);
                }
            }
        }));

        ReelsWorker.channel(getContext());
        ReelsWorker.periodic(getContext());
    }

    @Override public void handleOnResume() {
        super.handleOnResume();
        foreground = true;
        // Clears the notification with a null tag and id 1001 whenever the app comes back into
        // view.
        NotificationManagerCompat.from(getContext()).cancel(null, ReelsWorker.NOTE_ID);
        NativeUi ui = ((MainActivity) getActivity()).ui;
        if (ui != null) ui.resume();
        // Вернулись со страницы оплаты Robokassa во вкладке — перезагружаем
        // страницу. Флаг ставится только при открытии платёжной страницы.
        if (payOpened) {
            // Reset before reloading so the next resume does not reload again.
            payOpened = false;
            this.bridge.getWebView().reload();
        }
    }

    @Override public void handleOnPause() {
        super.handleOnPause();
        foreground = false;
        NativeUi ui = ((MainActivity) getActivity()).ui;
        if (ui != null) ui.pause();
        ReelsWorker.soon(getContext(), 60);
    }

    @Override public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Capacitor hands on the launch intent too, from onCreate; load() keeps its link for after
        // the first page.
        if (intent == getActivity().getIntent()) return;
        String url = target(intent);
        if (url != null) {
            // Android delivers onNewIntent before onResume, so clearing the flag here stops the
            // resume reload from replacing the new URL.
            payOpened = false;
            this.bridge.getWebView().loadUrl(url);
        }
    }

    /**
     * The only origin the shell treats as its own; own() compares against the same host.
     */
    static final String ORIGIN = "https://" + BuildConfig.SP_HOST;

    private boolean notificationsOn() {
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    /**
     * Set by shouldOverrideLoad when a payment-host link goes to a browser tab; consumed by
     * handleOnResume or cleared by handleOnNewIntent.
     */
    private boolean payOpened = false;

    // Помечает страницу как нативную и сообщает в route() о переходах внутри SPA.
    private String shim() {
        // The script returns at once if window.SPNative exists; otherwise it publishes the shell
        // info, adds the sp-native and sp-android classes now and again at DOMContentLoaded, and
        // wraps history.pushState and replaceState so each SPA navigation, each popstate and the
        // first load call route with location.pathname.
        return "(function(){if(window.SPNative)return;" +
            "window.SPNative={platform:'android',store:'ru',version:'1.5.0',build:7,notifications:'native',payments:true,tabs:'native'};" +
            "var mark=function(){try{document.documentElement.classList.add('sp-native','sp-android');}catch(e){}};" +
            "mark();document.addEventListener('DOMContentLoaded',mark);" +
            "var send=function(){try{if(window.Capacitor&&Capacitor.nativePromise)Capacitor.nativePromise('SpShell','route',{path:location.pathname});}catch(e){}};" +
            "try{['pushState','replaceState'].forEach(function(k){var o=history[k];history[k]=function(){var r=o.apply(this,arguments);send();return r;};});}catch(e){}" +
            "window.addEventListener('popstate',send);" +
            "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',send);else send();" +
            "})();";
    }

    // Точное сравнение хоста, а не endsWith: иначе прошёл бы и чужой хост,
    // в имени которого есть наш домен.
    private static boolean own(Uri u) {
        // The scheme must be exactly https, so an http link to the same host is not own; a null
        // Uri is never own.
        return u != null && "https".equals(u.getScheme())
            && BuildConfig.SP_HOST.equalsIgnoreCase(u.getHost());
    }

    // Путь из EXTRA_PATH или своя https-ссылка из ACTION_VIEW.
    private static String target(Intent i) {
        if (i == null) return null;
        String route = i.getStringExtra(EXTRA_PATH);
        // The extra wins over the intent data. Example: "/orders" gives ORIGIN + "/orders", while
        // "orders" or "//x" fall through to the ACTION_VIEW check.
        if (route != null && route.startsWith("/") && !route.startsWith("//")) return ORIGIN + route;
        if (Intent.ACTION_VIEW.equals(i.getAction())) {
            Uri u = i.getData();
            // Only https links to the own host are accepted as data; anything else yields null.
            if (own(u)) return u.toString();
        }
        return null;
    }

    @PluginMethod public void requestNotifications(PluginCall call) {
        // Forcing skips the once-only and signed-in limits but still returns false below API 33 or
        // when notifications are already allowed.
        boolean shown = askNotifications(true);
        // No prompt with notifications still off happens below API 33 or when the permission is
        // granted but notifications are turned off, so the app's notification settings screen
        // opens instead; failure to open it is ignored.
        if (!shown && !notificationsOn()) {
            try {
                getContext().startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
        // notifications is read at resolve time; asked tells whether the system prompt was
        // requested.
        JSObject result = new JSObject();
        result.put("notifications", notificationsOn());
        result.put("asked", shown);
        call.resolve(result);
    }

    private void routeUi(String path) {
        NativeUi ui = ((MainActivity) getActivity()).ui;
        if (ui != null) ui.route(path);
    }

    @PluginMethod public void route(PluginCall call) {
        String path = call.getString("path", "/");
        // The UI update is posted to the main thread, and the call resolves at once without
        // waiting for it.
        getActivity().runOnUiThread(() -> routeUi(path));
        call.resolve();
    }

    @PluginMethod public void saveVideo(PluginCall call) {
        String url = call.getString("url", "");
        // An empty or non-https url has no https scheme and is rejected before any download
        // starts.
        if (!"https".equals(Uri.parse(url).getScheme())) {
            call.reject("Нужен адрес https"); return;
        }
        // Uses the WebView's current user agent and a fixed video/mp4 type; no content disposition
        // is passed, so the file name comes from the URL and type.
        download(getContext(), url,
            this.bridge.getWebView().getSettings().getUserAgentString(), null, "video/mp4");
        call.resolve();
    }

    // Системный запрос показываем сам только один раз и только вошедшим;
    // force — явная просьба со страницы.
    private boolean askNotifications(boolean force) {
        // Below API 33 there is no runtime notification permission to ask for.
        if (Build.VERSION.SDK_INT < 33) return false;
        if (notificationsOn()) return false;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return false;
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: the first automatic call while signed in passes; once "asked" is stored, every
        // later non-forced call stops here, while force skips both tests.
        if (!force && (p.getBoolean("asked", false) || !signedIn())) return false;
        // The flag is written before the request, so the automatic prompt is not repeated even if
        // the user never answers.
        p.edit().putBoolean("asked", true).apply();
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9001);
        return true;
    }

    private boolean signedIn() {
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        // Signed in means only that the cookie string for ORIGIN contains sp_session=; the value
        // is not checked.
        return cookie != null && cookie.contains("sp_session=");
    }

    @PluginMethod public void info(PluginCall call) {
        // Same values the shim publishes in window.SPNative, plus the current notification state.
        JSObject result = new JSObject();
        result.put("platform", "android");
        result.put("store", "ru");
        result.put("version", "1.5.0");
        result.put("build", BuildConfig.VERSION_CODE);
        result.put("notifications", notificationsOn());
        call.resolve(result);
    }

    @PluginMethod public void share(PluginCall call) {
        String text = call.getString("text", "");
        String url = call.getString("url", "");
        String body = (text + (url.isEmpty() ? "" : (text.isEmpty() ? "" : "\n") + url)).trim();
        // Empty or whitespace-only input is rejected instead of opening an empty share sheet.
        if (body.isEmpty()) { call.reject("Нечем поделиться"); return; }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, body);
        getActivity().startActivity(Intent.createChooser(send, call.getString("title", "Поделиться")));
        call.resolve();
    }

    // Кладёт файл в «Загрузки» через штатный менеджер загрузок.
    public static void download(Context c, String url, String agent, String disposition, String mime) {
        android.net.Uri u = android.net.Uri.parse(url);
        // Non-https URLs are dropped silently, with no toast.
        if (!"https".equals(u.getScheme())) return;
        try {
            // The name is derived from the URL, the content disposition and the MIME type, and is
            // reused for the title and the file path.
            String name = android.webkit.URLUtil.guessFileName(url, disposition, mime);
            android.app.DownloadManager.Request r = new android.app.DownloadManager.Request(u);
            // Cookie сессии отдаём только своему хосту.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && own(u)) r.addRequestHeader("Cookie", cookie);
            if (agent != null) r.addRequestHeader("User-Agent", agent);
            if (mime != null) r.setMimeType(mime);
            r.setTitle(name);
            r.setDescription("BrightMarket");
            r.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From API 29 the file goes to a fixed subfolder of public Downloads; earlier it goes
            // to the app's own external Downloads directory.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                r.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "BrightMarket/" + name);
            } else {
                r.setDestinationInExternalFilesDir(c, android.os.Environment.DIRECTORY_DOWNLOADS, name);
            }
            ((android.app.DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
            android.widget.Toast.makeText(c, "Скачиваем: " + name + ". Файл будет в папке «Загрузки».", android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any failure while building or enqueuing the request ends in this short toast.
            android.widget.Toast.makeText(c, "Не получилось начать скачивание", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning null leaves the choice to Capacitor and false the load to the WebView; returning
     * true means this method handled the URL and the WebView does not load it.
     */
    @Override public Boolean shouldOverrideLoad(android.net.Uri url) {
        // Null or scheme-less URLs are left to the WebView.
        if (url == null || url.getScheme() == null) return null;
        String scheme = url.getScheme();
        // Свои адреса и внутренние схемы WebView грузит сам.
        if (own(url) || scheme.equals("data") || scheme.equals("blob") || scheme.equals("about")) return false;

        // Чужие http(s)-ссылки открываем во вкладке браузера.
        if (scheme.equals("http") || scheme.equals("https")) {
            String host = url.getHost() == null ? "" : url.getHost();
            // Matches the payment host itself or any subdomain; the leading dot stops a host that
            // merely ends in the same letters from matching.
            if (host.equals("robokassa.ru") || host.endsWith(".robokassa.ru")) {
                // После возврата с оплаты страница перезагрузится в handleOnResume.
                payOpened = true;
            }
            openTab(url);
            return true;
        }

        // Прочие схемы отдаём внешним приложениям.
        try { getContext().startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (android.content.ActivityNotFoundException | SecurityException e) {
            android.widget.Toast.makeText(getContext(), "Нет приложения, чтобы открыть эту ссылку", android.widget.Toast.LENGTH_SHORT).show();
        }
        // True even when no app could open the URL, so the WebView never tries to load a foreign
        // scheme itself.
        return true;
    }

    private void openTab(android.net.Uri url) {
        try {
            // Builds a tab intent with fixed toolbar and navigation-bar colours and a visible
            // title; the URL is set on the built intent, not on the builder.
            CustomTabsIntent t = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(NativeUi.COAL).setNavigationBarColor(NativeUi.COAL).build())
                .setShowTitle(true).build();
            Intent intent = t.intent;
            intent.setData(url);
            getActivity().startActivity(intent, t.startAnimationBundle);
        } catch (Exception e) {
            // If the tab intent cannot be built or started, a plain VIEW intent is tried, and a
            // toast is shown when nothing handles that either.
            try { getContext().startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception e2) { android.widget.Toast.makeText(getContext(), "Не нашлось браузера, чтобы открыть страницу", android.widget.Toast.LENGTH_SHORT).show(); }
        }
    }

}
