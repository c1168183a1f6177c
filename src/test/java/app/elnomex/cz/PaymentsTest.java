/*
 * Drives the payment calls that the page makes through the bridge. It checks what the till starts
 * and which javascript: URL it then sends back to the page. Card-payment login, settings and
 * checkout go out as activities started for a result: started reads each request, and answer feeds
 * a result back. The terminal checkout posts to a local HTTP server, and playSound is checked
 * through the Speaker shadow that Config registers.
 */
package app.elnomex.cz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.fenvevo.merchant.api.SumUpAPI;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioManager;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentsTest.Speaker.class)
public class PaymentsTest {

    /** The device's speaker: keeps the sound effects that it was asked to play. */
    @Implements(AudioManager.class)
    public static class Speaker extends ShadowAudioManager {
        /**
         * Static and never cleared, so the list spans every test that runs in the same JVM.
         */
        static final List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType) {
            played.add(effectType);
        }
    }

    private static IntentForResult started(Launched till) {
        return shadowOf(till.activity).getNextStartedActivityForResult();
    }

    /** What the page is sent when the payment screen answers request/result. */
    private static String answer(Launched till, IntentForResult request, int resultCode, Intent data) {
        // Delivers the result for the request that matches this intent. lastUrl then idles the
        // main looper, so the script that the till sends has been loaded.
        shadowOf(till.activity).receiveResult(request.intent, resultCode, data);
        return till.lastUrl();
    }

    @Test
    public void signInSettingsAndSignOut() {
        Launched till = new Launched();
        till.bridge.androidSumUpLogout();
        till.bridge.androidSumUpLogin(11);
        IntentForResult login = started(till);
        // The login's request code is the number the page passed in, here 11.
        assertEquals(11, login.requestCode);
        assertEquals(SumUpAPI.ACTION_LOGIN, login.intent.getAction());
        assertEquals("YOUR_SUMUP_AFFILIATE_KEY", login.intent.getStringExtra("affiliate-key"));
        assertTrue(SumUpAPI.isLoggedIn());
        // After a login made for settings, result code 1 makes the till ask the page to call
        // androidSumUpSettings again.
        assertEquals("javascript:androidapp.androidSumUpSettings()", answer(till, login, 1, null));

        till.bridge.androidSumUpSettings();
        IntentForResult settings = started(till);
        assertEquals(3, settings.requestCode);
        assertEquals(SumUpAPI.ACTION_SETTINGS, settings.intent.getAction());
        // Settings use the fixed request code 3, and their result sends nothing new: the last URL
        // is still the one from the login.
        answer(till, settings, 1, null);
        assertEquals("javascript:androidapp.androidSumUpSettings()", till.lastUrl()); // dropped

        till.bridge.androidSumUpLogout();
        assertFalse(SumUpAPI.isLoggedIn());
    }

    @Test
    public void checkoutSignsInFirstThenPays() {
        Launched till = new Launched();
        // This is the script the page gets to retry the checkout after a login that the checkout
        // caused succeeds.
        String checkoutAgain = "javascript:androidapp.androidSumUpCheckout(invoice.variable, invoice.prices.priceInclVat);";
        till.bridge.androidSumUpLogout();
        till.bridge.androidSumUpCheckout("2024001", "125.50");
        IntentForResult login = started(till);
        // A checkout while signed out starts a login with request code 12 instead of paying.
        assertEquals(12, login.requestCode);
        assertEquals(SumUpAPI.ACTION_LOGIN, login.intent.getAction());
        assertEquals(checkoutAgain, answer(till, login, 1, null));

        till.bridge.androidSumUpCheckout("2024001", "125.50");
        IntentForResult payment = started(till);
        // When signed in, the checkout uses request code 2. It passes the total as a BigDecimal,
        // the invoice number as the title, CZK, and the flag that skips the success screen.
        assertEquals(2, payment.requestCode);
        assertEquals(SumUpAPI.ACTION_CHECKOUT, payment.intent.getAction());
        assertEquals(new BigDecimal("125.50"), payment.intent.getSerializableExtra("total"));
        assertEquals("CZK", payment.intent.getStringExtra("currency"));
        assertEquals("2024001", payment.intent.getStringExtra("title"));
        assertTrue(payment.intent.getBooleanExtra("skip-success-screen", false));
        String transactionId = payment.intent.getStringExtra("foreign-tx-id");

        Bundle txInfo = new Bundle();
        txInfo.putString("transaction-code", "TX\"1");
        String finalize = answer(till, payment, 1, new Intent().putExtra("tx-info", txInfo));
        // The tx-info Bundle reaches the page as its toString inside quotes, with the embedded
        // quote escaped by a backslash.
        assertEquals("javascript:androidSumUpFinalizeInvoiceAfterCheckout(\"Bundle[{transaction-code=TX\\\"1}]\")", finalize);

        till.bridge.androidSumUpCheckout("2024002", "10");
        IntentForResult failed = started(till);
        // Each checkout carries a new foreign transaction id, and result code 0 reports the
        // failure in a danger info box.
        assertNotEquals(transactionId, failed.intent.getStringExtra("foreign-tx-id"));
        assertEquals("javascript:infoBox(\"Card payment failed. SumUp terminal is not connected or set correctly.\", \"danger\" )",
                answer(till, failed, 0, null));
        // A login started with code 4 also ends in the checkout retry script.
        till.bridge.androidSumUpLogin(4);
        assertEquals(checkoutAgain, answer(till, started(till), 1, null));
    }

    @Test
    public void sunmiCheckoutPostsAndHandsTheAnswerToThePage() throws Exception {
        Launched till = new Launched();
        HttpServer terminal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> requests = new ArrayList<>();
        terminal.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each request is recorded as its method, Authorization header and body, so the first
            // entry shows exactly what the bridge posted.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            boolean paid = exchange.getRequestURI().getPath().equals("/pay");
            // /pay answers 200 with a result, and any other path answers 402 with an error; the
            // page receives the body in both cases.
            byte[] answer = (paid ? "{\"result\":\"it's paid\"}" : "{\"error\":\"card declined\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(paid ? 200 : 402, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        terminal.start();
        String address = "http://127.0.0.1:" + terminal.getAddress().getPort();
        try {
            till.bridge.androidSunmiCheckout(address + "/pay", "pos", "secret", "{\"amount\":125.5}");
            // In the answer passed to the page, each double quote is escaped and the apostrophe
            // comes out as #.
            assertEquals("javascript:androidSunmiFinalizeInvoiceAfterCheckout(\"{\\\"result\\\":\\\"it#s paid\\\"}\" )",
                    till.awaitScript("javascript:androidSunmiFinalizeInvoiceAfterCheckout"));
            assertEquals("POST Basic cG9zOnNlY3JldA== {\"amount\":125.5}", requests.get(0));

            till.bridge.androidSunmiCheckout(address + "/declined", "pos", "secret", "{}");
            till.awaitScript("javascript:androidSunmiFinalizeInvoiceAfterCheckout(\"{\\\"error\\\":\\\"card declined\\\"}\" )");
        } finally {
            terminal.stop(0);
        }
        // With the server stopped, the refused connection reaches the page as an info box that
        // starts with the exception's class name.
        till.bridge.androidSunmiCheckout(address + "/pay", "pos", "secret", "{}");
        till.awaitScript("javascript:infoBox( \"java.net.ConnectException");
    }

    @Test
    public void playsTheSoundEffect() {
        Launched till = new Launched();
        till.bridge.playSound(AudioManager.FX_KEY_CLICK);
        assertEquals(List.of(AudioManager.FX_KEY_CLICK), Speaker.played);
    }
}
