/*
 * The host's WebView (robolectric.properties): the page it shows reports its progress as complete, as a
 * real WebView does by the time the page finishes; Capacitor's client reads it in onPageFinished.
 */
package ru.melmevia.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadedWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
        return 100;
    }
}
