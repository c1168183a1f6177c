/*
 * Stand-in (stubs/) for the card-payment SDK's sign-in request: it carries the affiliate key
 * that the sign-in screen is opened with.
 */
package com.fenvevo.merchant.api;

public class SumUpLogin {

    final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
