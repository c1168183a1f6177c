/*
 * Stand-in (stubs/) for the card-payment SDK's entry points. The real SDK's screens talk to the
 * card reader and the payment server; here each call starts an Intent for result with the
 * request code it is given and carries what it was given, so that whatever the reader or the
 * user answers comes back through the caller's onActivityResult. Nothing is answered here.
 * Opening the sign-in marks the SDK signed in; logout signs it out.
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;

public class SumUpAPI {

    public static final String ACTION_LOGIN = "com.fenvevo.merchant.api.LOGIN";
    public static final String ACTION_SETTINGS = "com.fenvevo.merchant.api.SETTINGS";
    public static final String ACTION_CHECKOUT = "com.fenvevo.merchant.api.CHECKOUT";

    private static boolean sLoggedIn;

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        sLoggedIn = true;
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putExtra("affiliate-key", login.affiliateKey), requestCode);
    }

    public static void openPaymentSettingsActivity(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_SETTINGS), requestCode);
    }

    public static boolean isLoggedIn() {
        return sLoggedIn;
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_CHECKOUT)
                .putExtra("total", payment.total)
                .putExtra("currency", payment.currency.name())
                .putExtra("title", payment.title)
                .putExtra("foreign-tx-id", payment.foreignTransactionId)
                .putExtra("skip-success-screen", payment.skipSuccessScreen), requestCode);
    }

    public static void logout() {
        sLoggedIn = false;
    }
}
