/*
 * Walks through two helpers on a live DashboardActivity and prints what each produced.
 * VatRateHelper first turns three VAT rates into segments of a SegmentedButton, whose ids and
 * labels are printed. ProposalErrorHelper then handles a proposal that asks for confirmation, and
 * the test prints the dialog it shows. It then presses the positive button and prints the Intent
 * that was started. The "dashboard" static screen is put into FlowState before handleProposal, so
 * the directive's screen key has an entry to resolve to.
 */
package com.fenvevo.merchant.helpers;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Error;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

/** The README's example of the helpers: VAT rates on a SegmentedButton, and a proposal's confirmation. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void example() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Called before any formatting, as VatRateHelperTest does before each test.
        VatRateHelper.configChanged();
        SegmentedButton rates = new SegmentedButton(activity);
        // Each segment takes its rate's id as view id, so the loop prints ids 1, 2 and 3, with the
        // rates in condensed form, 21 as "21.0".
        VatRateHelper.addVatRatesToUI(rates, Arrays.asList(new VatRate(1, new BigDecimal("21"), "Základní"),
                new VatRate(2, new BigDecimal("12"), "Snížená"), new VatRate(3, BigDecimal.ZERO, "Osvobozeno")));
        for (int i = 0; i < rates.getChildCount(); i++) {
            TextView segment = (TextView) rates.getChildAt(i);
            System.out.println("segment " + segment.getId() + ": " + segment.getText());
        }

        FlowState.putStaticScreen("dashboard", new StaticScreenEntry(DashboardActivity.class, false));
        Confirmation confirmation = new Confirmation(true,
                new Confirmation.Notification("Payment not finished", "Open the dashboard?"), "Open", "Cancel");
        ProposalErrorHelper.handleProposal(activity, new Error.Proposal(confirmation,
                new Directive(Directive.Action.OPEN_STATIC_SCREEN, "dashboard", Map.of("tab", "sales"))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText()
                + " / " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("OK opened " + shadowOf(activity).getNextStartedActivity());
    }
}
