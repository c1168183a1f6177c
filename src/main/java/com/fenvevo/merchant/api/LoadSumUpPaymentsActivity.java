package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;

/** The payment screen that another app opens for a result. */
public class LoadSumUpPaymentsActivity extends Activity {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_SUCCESS = "success";

    /** Hands the code (as the result code) and message back to the app that asked for the payment, and finishes. */
    public static void sendAffiliateResponse(Activity activity, int code, String message, boolean success) {
        Intent result = new Intent();
        result.putExtra(EXTRA_MESSAGE, message);
        result.putExtra(EXTRA_SUCCESS, success);
        activity.setResult(code, result);
        activity.finish();
    }
}
