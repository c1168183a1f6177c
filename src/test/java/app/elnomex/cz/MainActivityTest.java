/*
 * Checks how MainActivity starts and behaves, using the Launched helper under Robolectric: the
 * page it loads, its window and WebView settings, the offline warning and cache mode, which links
 * stay in the WebView, the progress bar while a page loads, and the back key. Each test builds its
 * own activity. Assertions on loaded URLs go through lastUrl, which first runs the pending
 * main-looper work.
 */
package app.elnomex.cz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL_PROD = "https://www.pos-app.example/pokladna";

    @Test
    public void launchLoadsTheTillFullScreenWithTheBridge() {
        Launched till = new Launched();
        assertEquals(URL_PROD, till.lastUrl());
        assertTrue(till.bridge != null);
        // FLAG_FULLSCREEN is checked as one bit of the window flags, so other flags may be set as
        // well.
        assertTrue((till.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WebSettings.LOAD_DEFAULT, till.webView.getSettings().getCacheMode());
        assertTrue(till.webView.getSettings().getJavaScriptEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineLaunchWarnsAndPrefersTheCache() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The network state is set on the controller's activity before setup runs, so the activity
        // sees both mobile and Wi-Fi as disconnected when it is created.
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        Launched till = new Launched(controller);
        assertEquals("Zřejmě jste OFFLINE, připojte prosím tablet k internetu.", ShadowToast.getTextOfLatestToast());
        // When offline, the WebView must prefer cached pages over the network while still loading
        // the same address.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, till.webView.getSettings().getCacheMode());
        assertEquals(URL_PROD, till.lastUrl());
    }

    @Test
    public void ownHostsStayInTheWebViewOtherLinksGoOut() {
        Launched till = new Launched();
        WebViewClient client = shadowOf(till.webView).getWebViewClient();
        // The own addresses include another subdomain with a port and upper-case letters, plus two
        // private-network IPs. A result of false means the WebView loads them itself and starts no
        // activity.
        for (String own : new String[]{"https://www.pos-app.example/pokladna/faktura?id=1",
                "https://TEST.pos-app.example:8443/x", "http://192.168.0.15/", "http://10.138.128.205/a"}) {
            assertFalse(own, client.shouldOverrideUrlLoading(till.webView, own));
        }
        assertNull(shadowOf(till.activity).getNextStartedActivity());

        // A plain-http link to the production host is not kept and goes to a VIEW intent instead,
        // so the check depends on the scheme as well as the host.
        assertTrue(client.shouldOverrideUrlLoading(till.webView, "http://www.pos-app.example/pokladna"));
        Intent view = shadowOf(till.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.pos-app.example/pokladna"), view.getData());

        // Nothing can open it: only logged.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing can resolve throws. A true
        // answer with no started activity shows that the till catches this case.
        assertTrue(client.shouldOverrideUrlLoading(till.webView, "https://elsewhere.example/"));
        assertNull(shadowOf(till.activity).getNextStartedActivity());
    }

    @Test
    public void progressShowsWhileAPageLoads() {
        Launched till = new Launched();
        ProgressBar progress = till.activity.findViewById(R.id.progressBar);
        assertEquals(View.GONE, progress.getVisibility());
        WebViewClient client = shadowOf(till.webView).getWebViewClient();
        client.onPageStarted(till.webView, URL_PROD, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress restarts at 0 when a page starts and reads 100 once it finishes. After
        // finishing, the bar is INVISIBLE rather than GONE, as it was at launch.
        assertEquals(0, progress.getProgress());
        client.onPageFinished(till.webView, URL_PROD);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void backKeyDoesNothing() {
        Launched till = new Launched();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The back key is not consumed, yet the activity doesn't finish and the WebView is never
        // asked to go back.
        assertFalse(till.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(till.activity.isFinishing());
        assertEquals(0, shadowOf(till.webView).getGoBackInvocations());
    }
}
