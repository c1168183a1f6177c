/*
 * Acts on an error proposal from the server. If its confirmation is marked to show, a dialog asks
 * the user first; otherwise the directive runs at once. executeDirective supports only one action,
 * opening a static activity screen found through FlowState, and throws IllegalArgumentException
 * for any other action or for a fragment screen.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.events.StartVerificationEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Error;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;

public class ProposalErrorHelper {

  private static final String VERIFICATION_SCREEN = "verification_screen";

  public static void handleProposal(final Activity activity, final Error.Proposal proposal) {
    Confirmation confirmation = proposal.getConfirmation();
    if (confirmation.isShow()) {
      new AlertDialog.Builder(activity)
          .setMessage(confirmation.getNotification().getMessage())
          .setTitle(confirmation.getNotification().getTitle())
          .setPositiveButton(confirmation.getOkText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The click can arrive after the activity has gone away, so the directive runs only
              // while the activity is neither finishing nor destroyed. isDestroyed exists only
              // from API 17, so older devices check finishing alone.
              if (!activity.isFinishing()
                  && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                executeDirective(activity, proposal.getDirective());
              }
            }
          })
          .setNegativeButton(confirmation.getCancelText(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Cancelling sends a response only when the host is LoadSumUpPaymentsActivity,
              // passing code 2 with an abort message; for any other host the dialog simply closes.
              if (activity instanceof LoadSumUpPaymentsActivity) {
                LoadSumUpPaymentsActivity.sendAffiliateResponse(activity,
                    2, "User aborted prompt", false);
              }
            }
          })
          .create()
          .show();
    } else {
      executeDirective(activity, proposal.getDirective());
    }
  }

  private static void executeDirective(Activity activity, Directive directive) {
    if (directive.getAction() != Directive.Action.OPEN_STATIC_SCREEN) {
      throw new IllegalArgumentException("Unsupported directive " + directive.getAction());
    }
    // The lookup and the fragment check run before the verification branch, so the verification
    // reference must also resolve to a non-fragment entry, or the method throws first.
    StaticScreenEntry screenEntry = FlowState.getStaticScreenForRef(directive.getScreenRef());
    if (screenEntry.isFragment()) {
      throw new IllegalArgumentException("Unsupported screen type " + screenEntry);
    }

    if (directive.getScreenRef().equals(VERIFICATION_SCREEN)) {
      // The verification screen is not started directly; instead a sticky StartVerificationEvent
      // is posted on the shared bus for some other component to act on.
      CoreState.getBus().postSticky(new StartVerificationEvent());
    } else if (screenEntry.getActivityClass() == DashboardActivity.class) {
      // The dashboard opens through its own openForResult helper with the directive parameters,
      // and any other activity gets a plain intent carrying them as extras.
      DashboardActivity.openForResult(activity, directive.getParamsAsBundle());
    } else {
      Intent launchIntent = new Intent(activity, screenEntry.getActivityClass());
      launchIntent.putExtras(directive.getParamsAsBundle());
      activity.startActivity(launchIntent);
    }
  }
}
