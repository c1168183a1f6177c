/*
 * Holds one VAT rate as an immutable value: the id, rate and description are set once in the
 * constructor and only read afterwards. The display string is the rate formatted with
 * VatRateHelper's condensed display format.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.helpers.VatRateHelper;

import java.math.BigDecimal;

/** A VAT rate of the merchant: its id (null when the server gave none), rate and description. */
public class VatRate {

    private final Integer mId;
    private final BigDecimal mRate;
    private final String mDescription;

    public VatRate(Integer id, BigDecimal rate, String description) {
        mId = id;
        mRate = rate;
        mDescription = description;
    }

    public Integer getId() {
        return mId;
    }

    public BigDecimal getRate() {
        return mRate;
    }

    /**
     * Returns the same BigDecimal as getRate, since both getters read the one rate field.
     */
    public BigDecimal getRateValue() {
        return mRate;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAsDisplayString() {
        return VatRateHelper.getNF(VatRateHelper.FMT_CONDENSED_DISPLAY).format(mRate);
    }

    @Override
    public String toString() {
        return "VatRate{id=" + mId + ", rate=" + mRate + ", description=" + mDescription + "}";
    }
}
