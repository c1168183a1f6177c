/*
 * Stand-in (stubs/) for the card-payment SDK's state: the real one sets up the card reader and
 * the payment server's session, which can't be had here, so there is nothing to set up.
 */
package com.fenvevo.merchant.api;

import android.content.Context;

public class SumUpState {

    public static void init(Context context) {
    }
}
