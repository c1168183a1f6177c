/*
 * Stand-in (stubs/) for the card-payment SDK's payment request: what the checkout screen is
 * opened with.
 */
package com.fenvevo.merchant.api;

import java.math.BigDecimal;

public class SumUpPayment {

    /**
     * Only CZK is defined in this stub, unlike the card-payment SDK's Currency, which lists many
     * currencies.
     */
    public enum Currency { CZK }

    final BigDecimal total;
    final Currency currency;
    final String title;
    final String foreignTransactionId;
    final boolean skipSuccessScreen;

    private SumUpPayment(Builder b) {
        total = b.total;
        currency = b.currency;
        title = b.title;
        foreignTransactionId = b.foreignTransactionId;
        skipSuccessScreen = b.skipSuccessScreen;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title;
        private String foreignTransactionId;
        private boolean skipSuccessScreen;

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public Builder skipSuccessScreen() {
            this.skipSuccessScreen = true;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
