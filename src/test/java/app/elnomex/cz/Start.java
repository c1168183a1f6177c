/*
 * Builds a Launched and prints three things it left behind: the URL from lastUrl, the class bound
 * as its WebView's "androidapp" JavaScript interface, and the latest toast.
 */
package app.elnomex.cz;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The README's start: MainActivity launched under Robolectric, and what it did. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Launched till = new Launched();
        System.out.println("MainActivity started, the WebView loaded " + till.lastUrl());
        Object bridge = shadowOf(till.webView).getJavascriptInterface("androidapp");
        System.out.println("bridge \"androidapp\": " + bridge.getClass().getName());
        String toast = ShadowToast.getTextOfLatestToast();
        // ShadowToast gives null when no toast has been shown.
        System.out.println(toast == null ? "online: no toast" : "toast: " + toast);
    }
}
