/*
 * The host's part that a phone plays for the app under Robolectric: a WebView package, the manifest's
 * start-up provider (WorkManager), the site (stubs/site/SiteStub on 127.0.0.1; the setting sp.site
 * sends the site's https URLs there) and the page that answers as loaded or calls the plugin.
 */
package ru.melmevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import site.SiteStub;

final class Host {
    static SiteStub site;
    static Path data;

    static {
        // Every https URL of this JVM goes through here: the site's to the stub, no other host is reachable.
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!BuildConfig.SP_HOST.equals(u.getHost())) throw new UnknownHostException(u.getHost());
                    return new URL("http://" + System.getProperty("sp.site") + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {}
    }

    private Host() {}

    /** A fresh site stub serving the given folder (a new empty one when null). */
    static Path site(Path folder) throws IOException {
        if (site != null) site.server.stop(0);
        data = folder != null ? folder : Files.createTempDirectory("site");
        site = new SiteStub(data, 0);
        System.setProperty("sp.site", "127.0.0.1:" + site.port());
        return data;
    }

    /** Starts the app's process part and the activity the intent names, as the launcher does. */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A new process: these classes hold the previous test's app and state in static fields.
        reset(AppInitializer.class, "sInstance", null);
        reset(WorkManagerImpl.class, "sDefaultInstance", null);
        reset(WorkManagerImpl.class, "sDelegatedInstance", null);
        reset(UpdateCheck.class, "busy", false);
        reset(UpdateCheck.class, "shown", false);
        Robolectric.setupContentProvider(InitializationProvider.class, BuildConfig.APPLICATION_ID + ".androidx-startup");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static void reset(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        final Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static MainActivity launch() throws Exception {
        site(null);
        return start().get();
    }

    /** Launches from the launcher against the current site stub. */
    static ActivityController<MainActivity> start() throws Exception {
        return launch(launcher());
    }

    /** Writes a file of the site stub's data folder. */
    static void serve(String path, String body) throws IOException {
        Files.createDirectories(data.resolve(path).getParent());
        Files.writeString(data.resolve(path), body);
    }

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    }

    /** The tab bar under the page: the last child of the column that NativeUi puts in the content view. */
    static ViewGroup bar(Activity a) {
        final ViewGroup content = a.findViewById(android.R.id.content);
        final ViewGroup col = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (ViewGroup) col.getChildAt(2);
    }

    static View tab(Activity a, int i) {
        return ((ViewGroup) bar(a).getChildAt(1)).getChildAt(i);
    }

    static void signIn() {
        CookieManager.getInstance().setCookie(SpShellPlugin.ORIGIN, "sp_session=s1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    /** The WebView shows the url and reports its load as finished. */
    static void page(MainActivity a, String url) {
        web(a).loadUrl(url);
        loaded(a);
    }

    static WebView web(MainActivity a) {
        return a.getBridge().getWebView();
    }

    /** The page the WebView shows starts and finishes loading. */
    static void loaded(MainActivity a) {
        final WebViewClient client = shadowOf(web(a)).getWebViewClient();
        client.onPageStarted(web(a), web(a).getUrl(), null);
        client.onPageFinished(web(a), web(a).getUrl());
        idle();
    }

    /** The phone's network is up: WorkManager's network constraint is met. */
    static void online() {
        final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** The page calls SpShell.method(options) through Capacitor's bridge; returns what reaches the page. */
    static JSONObject call(MainActivity a, String method, String options) throws Exception {
        final String id = "t" + System.nanoTime();
        final Object bridge = shadowOf(web(a)).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"type\":\"message\",\"callbackId\":\""
            + id + "\",\"pluginId\":\"SpShell\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        until(() -> String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript()).contains(id));
        final String js = shadowOf(web(a)).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
