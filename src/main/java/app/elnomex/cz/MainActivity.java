/*
 * Hosts the point-of-sale web page in a full-screen WebView and links it to native payment
 * screens. onCreate sets up the window and then calls initializeWebView, which installs a client
 * that keeps app hosts inside the WebView, registers AppJavaScriptProxy under the name androidapp
 * and loads the production page; SumUpState.init runs after that. Payment activities report back
 * through onActivityResult, which answers by running JavaScript on the loaded page, either through
 * the androidapp bridge or through page functions. For this to work, the page must still be loaded
 * and must define invoice when those results arrive.
 */
package app.elnomex.cz;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvevo.merchant.api.SumUpState;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progress;

    /**
     * isAppUrl uses only the scheme and host of these four bases, and initializeWebView loads only
     * URL_PROD.
     */
    private static final String URL_PROD = "https://www.pos-app.example/pokladna";
    private static final String URL_TEST = "https://test.pos-app.example/pokladna";
    private static final String URL_DEV2 = "http://192.168.0.15/pokladna";
    private static final String URL_DEV = "http://10.138.128.205/pokladna";

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progress = findViewById(R.id.progressBar);

        // nastavuje Webview
        initializeWebView();

        //inicializace SumUpSDK
        SumUpState.init(this);
    }

    //Metoda = nastavuje celkove chovani WebView
    public void initializeWebView() {
        webView.setVisibility(View.VISIBLE);

        WebViewClient webViewClient = new MyWebViewClient();
        webView.setWebViewClient(webViewClient);
        // The page reaches AppJavaScriptProxy as androidapp, and onActivityResult depends on that
        // same name when it calls androidapp methods from injected scripts.
        webView.addJavascriptInterface(new AppJavaScriptProxy(this, this, webView), "androidapp");
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A display narrower than 1000 pixels starts zoomed to 115 percent, so an 800-pixel-wide
        // screen is scaled up while a 1280-pixel one keeps the WebView's default scale.
        if (size.x < 1000) {
            webView.setInitialScale(115);
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // When no mobile or Wi-Fi connection is up, the cache mode changes to serve cached copies
        // even if they have expired, so a page visited earlier can still open; when online,
        // LOAD_DEFAULT stays in effect.
        if(!isNetworkAvailable()){
            Toast.makeText(MainActivity.this, "Zřejmě jste OFFLINE, připojte prosím tablet k internetu.", Toast.LENGTH_LONG).show();
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.loadUrl(URL_PROD);
        } else {
            webView.loadUrl(URL_PROD);
        }

        // loadUrl returns before loading starts, so the bar is hidden here, and onPageStarted
        // later shows it again for the real load.
        progress.setVisibility(View.GONE);
        progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.MULTIPLY);

    }

    //Pomocna metoda pro inicializaci WebView()
    private class MyWebViewClient extends WebViewClient {
        /**
         * Links whose scheme and host match an app base return false and stay in the WebView. Any
         * other link goes to an external viewer through ACTION_VIEW, and the method returns true
         * even when no app can open it, so the WebView never navigates there itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isAppUrl(url)) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.d("WEBVIEW", "No activity for " + url);
            }
            return true;
        }

        /**
         * The bar is toggled once per page load: onPageStarted shows it at 0 and this hides it at
         * 100. Because this is an inner class, it changes the activity's progress field directly.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            progress.setVisibility(View.INVISIBLE);
            progress.setProgress(100);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Compares the scheme and host case-insensitively against each base and ignores port and path.
     * For example, an https link to the production host returns true for any path, but an http
     * link to that same host returns false because that base's scheme is https.
     */
    private static boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        for (String base : new String[]{URL_PROD, URL_TEST, URL_DEV2, URL_DEV}) {
            Uri baseUri = Uri.parse(base);
            if (baseUri.getScheme().equalsIgnoreCase(uri.getScheme())
                    && baseUri.getHost().equalsIgnoreCase(uri.getHost())) {
                return true;
            }
        }
        return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only mobile and Wi-Fi networks are checked, so a connection of any other type counts as
        // offline.
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
    }

    // Passes results of the SumUp activities back to the web page
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("SUMUPLOG", requestCode + " - " + resultCode);
        // A result code of 1 is treated as success, and request and result pairs that match no
        // branch are ignored.
        if (requestCode == 11 && resultCode == 1) {
            webView.loadUrl("javascript:androidapp.androidSumUpSettings()");
        } else if (requestCode == 12 && resultCode == 1) {
            // invoice is a variable of the loaded page, so this checkout call works only while
            // that page still defines it.
            webView.loadUrl("javascript:androidapp.androidSumUpCheckout(invoice.variable, invoice.prices.priceInclVat);");
        } else if (requestCode == 2 && resultCode == 1) {
            // This branch expects data that carries extras. The tx-info parcelable is turned into
            // text with String.valueOf, and JSONObject.quote wraps it as an escaped, quoted
            // JavaScript string literal, so quotes or line breaks in it cannot break the script.
            Bundle extras = data.getExtras();
            webView.loadUrl("javascript:androidSumUpFinalizeInvoiceAfterCheckout(" + JSONObject.quote(String.valueOf(extras.getParcelable("tx-info"))) + ")");
        }else if (requestCode == 2 && resultCode != 1) {
            webView.loadUrl("javascript:infoBox(\"Card payment failed. SumUp terminal is not connected or set correctly.\", \"danger\" )");
        } else if (requestCode == 4 && resultCode == 1) {
            // A successful request code 4 leads to the same page checkout call as request code 12.
            webView.loadUrl("javascript:androidapp.androidSumUpCheckout(invoice.variable, invoice.prices.priceInclVat);");
        }
    }


    // Overide tlacitka Back ve WEBView
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns false without reaching the superclass, so the activity's default
        // back-key handling is skipped.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {return false;}
        return super.onKeyDown(keyCode, event);
    }
}
