/*
 * Tests how ProposalErrorHelper.handleProposal carries out a proposal's directive on an activity.
 * With confirmation it shows a dialog with the proposal's texts and runs the directive only from
 * the positive button; without confirmation it runs the directive at once. The outcome depends on
 * the target screen and the calling activity: a started Intent carrying the directive's extras, a
 * start for result, a sticky StartVerificationEvent, or IllegalArgumentException. Static screens
 * and the bus's sticky events are set afresh in @Before, since both are shared static state.
 */
package com.fenvevo.merchant.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.events.StartVerificationEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Error;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProposalErrorHelperTest {

    @Before
    public void screens() {
        // Each target key maps to an activity class, except "receipt", which maps to a Fragment
        // with the flag set.
        FlowState.putStaticScreen("verification_screen", new StaticScreenEntry(DashboardActivity.class, false));
        FlowState.putStaticScreen("dashboard", new StaticScreenEntry(DashboardActivity.class, false));
        FlowState.putStaticScreen("payments", new StaticScreenEntry(LoadSumUpPaymentsActivity.class, false));
        FlowState.putStaticScreen("receipt", new StaticScreenEntry(android.app.Fragment.class, true));
        // Clears any StartVerificationEvent left by an earlier test, which would otherwise satisfy
        // the sticky-event check.
        CoreState.getBus().removeAllStickyEvents();
    }

    /**
     * Every proposal carries the same texts and one extra, merchant=M123, which the tests then
     * expect on the started Intent.
     */
    private static Error.Proposal proposal(boolean confirm, Directive.Action action, String screenRef) {
        Confirmation confirmation = new Confirmation(confirm,
                new Confirmation.Notification("Verify account", "Verify now?"), "Verify", "Later");
        return new Error.Proposal(confirmation, new Directive(action, screenRef, Map.of("merchant", "M123")));
    }

    private static <T extends Activity> T activity(Class<T> type) {
        // setup() runs the activity through create, start and resume, so it can show dialogs.
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Idling the main looper lets whatever the click posted run, so the assertions that follow see
     * its effect.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void confirmationRunsTheDirectiveOnlyFromOk() {
        Activity activity = activity(DashboardActivity.class);
        ProposalErrorHelper.handleProposal(activity, proposal(true, Directive.Action.OPEN_STATIC_SCREEN, "payments"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Verify account", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Verify now?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Verify", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Showing the dialog alone starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // OK opened the class the "payments" entry names, with the directive's extras copied onto
        // the Intent.
        assertEquals(LoadSumUpPaymentsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("M123", started.getStringExtra("merchant"));

        // Cancel outside LoadSumUpPaymentsActivity only closes; OK on a finishing activity does nothing.
        ProposalErrorHelper.handleProposal(activity, proposal(true, Directive.Action.OPEN_STATIC_SCREEN, "payments"));
        assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
        ProposalErrorHelper.handleProposal(activity, proposal(true, Directive.Action.OPEN_STATIC_SCREEN, "payments"));
        activity.finish();
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelInThePaymentScreenReportsTheAbort() {
        LoadSumUpPaymentsActivity activity = activity(LoadSumUpPaymentsActivity.class);
        ProposalErrorHelper.handleProposal(activity, proposal(true, Directive.Action.OPEN_STATIC_SCREEN, "dashboard"));
        click(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity shadow = shadowOf(activity);
        // The negative button in LoadSumUpPaymentsActivity sets result code 2 with the message
        // "User aborted prompt" and finishes the activity, instead of only closing the dialog.
        assertEquals(2, shadow.getResultCode());
        assertEquals("User aborted prompt", shadow.getResultIntent().getStringExtra(LoadSumUpPaymentsActivity.EXTRA_MESSAGE));
        assertTrue(activity.isFinishing());
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void directiveRunsAtOnceWithoutConfirmation() {
        Activity activity = activity(LoadSumUpPaymentsActivity.class);
        // "verification_screen" is not opened as an activity: a sticky StartVerificationEvent is
        // posted instead, even though its entry names DashboardActivity.
        ProposalErrorHelper.handleProposal(activity, proposal(false, Directive.Action.OPEN_STATIC_SCREEN, "verification_screen"));
        assertNotNull(CoreState.getBus().getStickyEvent(StartVerificationEvent.class));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ProposalErrorHelper.handleProposal(activity, proposal(false, Directive.Action.OPEN_STATIC_SCREEN, "dashboard"));
        // Here the dashboard is started for result with DashboardActivity.REQUEST_CODE, and it
        // still carries the merchant extra.
        ShadowActivity.IntentForResult dashboard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DashboardActivity.class.getName(), dashboard.intent.getComponent().getClassName());
        assertEquals(DashboardActivity.REQUEST_CODE, dashboard.requestCode);
        assertEquals("M123", dashboard.intent.getStringExtra("merchant"));
    }

    @Test
    public void unsupportedDirectivesThrow() {
        Activity activity = activity(DashboardActivity.class);
        // A directive with a null action is refused.
        assertThrows(IllegalArgumentException.class,
                () -> ProposalErrorHelper.handleProposal(activity, proposal(false, null, "dashboard")));
        // "receipt" is registered with a Fragment class and the flag true, and the helper refuses
        // it rather than starting anything.
        assertThrows(IllegalArgumentException.class,
                () -> ProposalErrorHelper.handleProposal(activity, proposal(false, Directive.Action.OPEN_STATIC_SCREEN, "receipt")));
    }
}
