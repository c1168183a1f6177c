package com.fenvevo.merchant.Models;

import java.util.List;

/** The signed-in merchant, with the VAT rates that the merchant may use. */
public class UserModel {

    private final List<VatRate> mVatRates;

    public UserModel(List<VatRate> vatRates) {
        mVatRates = vatRates;
    }

    /** The rate with that id, or null when the merchant has none. */
    public VatRate getVatRate(int vatId) {
        for (VatRate vatRate : mVatRates) {
            if (vatRate.getId() != null && vatRate.getId() == vatId) {
                return vatRate;
            }
        }
        return null;
    }
}
