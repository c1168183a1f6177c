package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The merchant's dashboard, opened for a result with a directive's params as extras. */
public class DashboardActivity extends Activity {

    public static final int REQUEST_CODE = 100;

    public static void openForResult(Activity activity, Bundle params) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtras(params);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
