/*
 * Tests VatRateHelper's number formats and the views and checks it builds from VatRate lists.
 * Formats are picked by code through getNF after configChanged, which runs before every test. The
 * condensed format is the one the segmented button and the tax dialog show. Also covered: how
 * addVatRatesToUI replaces a group's children and reports rates with null ids, and how isValid and
 * getVatRate read a rate and a user's list.
 */
package com.fenvevo.merchant.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VatRateHelperTest {
    private static final VatRate STANDARD = new VatRate(1, new BigDecimal("21"), "Základní");
    /**
     * Four decimals, so the three-decimal formats must round: 12.3456 shows as "12.346".
     */
    private static final VatRate REDUCED = new VatRate(2, new BigDecimal("12.3456"), "Snížená");

    @Before
    public void formats() {
        VatRateHelper.configChanged();
    }

    @Test
    public void numberFormats() {
        assertEquals("1,234.50000", VatRateHelper.getNF(VatRateHelper.FMT_BACKEND).format(1234.5));
        // A code that is not one of the named constants still yields a five-decimal format.
        assertEquals("0.20000", VatRateHelper.getNF(42).format(0.2));
        // Condensed pads to one decimal but shows up to three, so whole rates and long rates
        // differ in length.
        assertEquals("21.0", VatRateHelper.getNF(VatRateHelper.FMT_CONDENSED_DISPLAY).format(21));
        assertEquals("12.346", VatRateHelper.getNF(VatRateHelper.FMT_CONDENSED_DISPLAY).format(12.3456));
        assertEquals("21.000", VatRateHelper.getNF(VatRateHelper.FMT_EDITOR_DISPLAY).format(21));
    }

    @Test
    public void addsASegmentPerRate() {
        Context context = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        SegmentedButton group = new SegmentedButton(context);
        // This child is not a rate segment; the count of 2 below shows that addVatRatesToUI
        // removed it.
        group.addView(new View(context));
        VatRateHelper.addVatRatesToUI(group, Arrays.asList(STANDARD, REDUCED));
        assertEquals(2, group.getChildCount());
        // Each segment's view id is its rate's id.
        assertEquals("21.0", ((TextView) group.findViewById(1)).getText().toString());
        assertEquals("12.346", ((TextView) group.findViewById(2)).getText().toString());

        VatRateHelper.addVatRatesToUI(group, new ArrayList<>());
        assertEquals(0, group.getChildCount());

        List<VatRate> broken = Arrays.asList(STANDARD, new VatRate(null, BigDecimal.TEN, "A"), new VatRate(null, BigDecimal.ONE, "B"));
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> VatRateHelper.addVatRatesToUI(group, broken));
        assertTrue(thrown.getMessage().startsWith("List of vat rates: " + broken));
        // The message lists the whole input first, then one line per rate with a null id, so both
        // bad rates are reported, not just the first.
        assertTrue(thrown.getMessage().endsWith("\nThe following vat rate has null id: " + broken.get(1)
                + "\nThe following vat rate has null id: " + broken.get(2)));
        // The failed call still leaves one child in the group, which had none before it.
        assertEquals(1, group.getChildCount());
    }

    @Test
    public void taxSelectionDialogListsTheRatesInOrder() {
        Context context = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        AlertDialog dialog = VatRateHelper.createTaxSelectionDialog(context, Arrays.asList(STANDARD, REDUCED),
                (d, which) -> chosen.add(which));
        dialog.show();
        assertEquals("Taxes", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ListView list = dialog.getListView();
        assertEquals("Základní 21.0", list.getAdapter().getItem(0));
        assertEquals("Snížená 12.346", list.getAdapter().getItem(1));
        // The listener gets the position clicked, 1 for the second rate.
        list.performItemClick(list, 1, 1);
        assertEquals(Arrays.asList(1), chosen);
    }

    @Test
    public void validityAndRateOfAUser() {
        assertTrue(VatRateHelper.isValid(STANDARD));
        assertFalse(VatRateHelper.isValid(new VatRate(3, new BigDecimal("10"), "")));
        assertFalse(VatRateHelper.isValid(new VatRate(3, null, "Nulová")));
        UserModel user = new UserModel(Arrays.asList(STANDARD, REDUCED));
        assertEquals(new BigDecimal("12.3456"), VatRateHelper.getVatRate(2, user));
        // An id the user lacks gives BigDecimal.ZERO; assertEquals uses equals, so the scale must
        // be 0 too.
        assertEquals(BigDecimal.ZERO, VatRateHelper.getVatRate(7, user));
    }
}
