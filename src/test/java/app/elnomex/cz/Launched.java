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

    interface Condition {
        boolean met() throws Exception;
    }

    /** Waits, up to ten seconds, for the work of the bridge's threads. */
    static void await(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.met() && System.currentTimeMillis() < end; ) {
            SystemClock.sleep(20);
        }
    }

    /** Waits for the bridge's threads until the page is sent a script that starts with this. */
    String awaitScript(String start) throws Exception {
        await(() -> lastUrl().startsWith(start));
        String url = lastUrl();
        if (!url.startsWith(start)) {
            fail("The page got no " + start + ", last: " + url);
        }
        return url;
    }
}
