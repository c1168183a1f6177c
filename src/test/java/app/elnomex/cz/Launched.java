package app.elnomex.cz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as the app starts it, with its WebView and the bridge that the page calls. */
class Launched {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final AppJavaScriptProxy bridge;

    Launched() {
        this(Robolectric.buildActivity(MainActivity.class));
    }

    Launched(ActivityController<MainActivity> controller) {
        this.controller = controller.setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        bridge = (AppJavaScriptProxy) shadowOf(webView).getJavascriptInterface("androidapp");
    }

    String lastUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Waits for the bridge's threads until the page is sent a script that starts with this. */
    String awaitScript(String start) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            String url = lastUrl();
            if (url.startsWith(start)) {
                return url;
            }
            SystemClock.sleep(20);
        }
        fail("The page got no " + start + ", last: " + lastUrl());
        return null;
    }
}
