/*
 * Checks how MainActivity picks what the WebView loads. It covers launch and new intents that
 * carry an sp_path extra or a VIEW link, links the page follows that stay in the WebView or go to
 * a custom tab or another app, and the single reload after a return from the payment host. Each
 * test gets a new site stub and reads the result from the last URL the WebView loaded.
 */
package ru.melmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Each test gets a new empty site stub, so no test sees another's files.
     */
    private static ActivityController<MainActivity> start(Intent intent) throws Exception {
        Host.site(null);
        return Host.launch(intent);
    }

    private static String loaded(ActivityController<MainActivity> c) {
        return shadowOf(Host.web(c.get())).getLastLoadedUrl();
    }

    @Test
    public void aLaunchDeepLinkOpensAfterTheFirstPage() throws Exception {
        final ActivityController<MainActivity> c = start(Host.launcher().putExtra("sp_path", "/roliki"));
        assertEquals("https://app.service.example", loaded(c));
        // The deep link waits for the first page to finish, and only then is /roliki loaded.
        Host.loaded(c.get());
        assertEquals("https://app.service.example/roliki", loaded(c));
        // A second finished load leaves the URL as it is, so the deep link opens once.
        Host.loaded(c.get());
        assertEquals("https://app.service.example/roliki", loaded(c));
    }

    @Test
    public void aNewIntentOpensOnlyAbsolutePathsAndHttpsSiteLinksAtOnce() throws Exception {
        final ActivityController<MainActivity> c = start(Host.launcher());
        // Each row holds an sp_path, a VIEW link (null picks the sp_path form) and the URL
        // expected after it. A rejected intent loads nothing, so the expected URL stays at the
        // last accepted one, /tarif. The rejected cases are a protocol-relative path, a relative
        // path, plain http and a host that only begins with the site's name.
        final String[][] cases = {
            {"/tarif", null, "https://app.service.example/tarif"},
            {"//evil.example/x", null, "https://app.service.example/tarif"},
            {"roliki", null, "https://app.service.example/tarif"},
            {null, "http://app.service.example/roliki", "https://app.service.example/tarif"},
            {null, "https://app.service.example.evil/roliki", "https://app.service.example/tarif"},
            {null, "https://app.service.example/nastroiki", "https://app.service.example/nastroiki"},
        };
        for (String[] k : cases) {
            final Intent i = k[1] == null ? new Intent().putExtra("sp_path", k[0]) : new Intent(Intent.ACTION_VIEW, Uri.parse(k[1]));
            c.newIntent(i);
            assertEquals(k[2], loaded(c));
        }
    }

    @Test
    public void siteAndInnerSchemesStayAndOtherWebLinksOpenATab() throws Exception {
        final ActivityController<MainActivity> c = start(Host.launcher());
        final WebViewClient client = shadowOf(Host.web(c.get())).getWebViewClient();
        // Returning false keeps these in the WebView: the site's own https pages and the data,
        // blob and about schemes.
        for (String url : new String[] {"https://app.service.example/tarif", "data:text/plain,x", "blob:https://app.service.example/1", "about:blank"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(Host.web(c.get()), url));
        }
        // The site's host over plain http counts as another web link. It opens in a custom tab
        // with a session and the toolbar color.
        assertTrue(client.shouldOverrideUrlLoading(Host.web(c.get()), "http://app.service.example/tarif"));
        final Intent tab = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("http://app.service.example/tarif", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(0xFF0C0D10, tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        // Coming back from the tab reloads nothing.
        c.pause().resume();
        assertEquals(0, shadowOf(Host.web(c.get())).getReloadInvocations());
    }

    @Test
    public void theReturnFromThePaymentHostReloadsOnceUnlessANewIntentCame() throws Exception {
        final ActivityController<MainActivity> c = start(Host.launcher());
        final WebViewClient client = shadowOf(Host.web(c.get())).getWebViewClient();
        // A host whose name only ends with the payment host's name does not count as a payment
        // return.
        client.shouldOverrideUrlLoading(Host.web(c.get()), "https://notrobokassa.ru/pay");
        c.pause().resume();
        assertEquals(0, shadowOf(Host.web(c.get())).getReloadInvocations());
        client.shouldOverrideUrlLoading(Host.web(c.get()), "https://auth.robokassa.ru/pay");
        // A subdomain of the payment host counts, yet two returns reload only once.
        c.pause().resume().pause().resume();
        assertEquals(1, shadowOf(Host.web(c.get())).getReloadInvocations());
        client.shouldOverrideUrlLoading(Host.web(c.get()), "https://robokassa.ru/pay");
        // A new intent that arrives before the return cancels the reload and opens its own path
        // instead.
        c.pause().newIntent(new Intent().putExtra("sp_path", "/tarif")).resume();
        assertEquals(1, shadowOf(Host.web(c.get())).getReloadInvocations());
        assertEquals("https://app.service.example/tarif", loaded(c));
    }

    @Test
    public void otherSchemesGoToAnAppElseAToast() throws Exception {
        final ActivityController<MainActivity> c = start(Host.launcher());
        final WebViewClient client = shadowOf(Host.web(c.get())).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(Host.web(c.get()), "tel:+70000000000"));
        assertEquals("tel:+70000000000", shadowOf(c.get()).getNextStartedActivity().getDataString());
        // From here on, startActivity fails for intents that no app resolves. The tg: link finds
        // no handler, so a toast says so, and the link still counts as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(Host.web(c.get()), "tg://resolve?domain=x"));
        assertEquals("Нет приложения, чтобы открыть эту ссылку", ShadowToast.getTextOfLatestToast());
    }
}
