/*
 * Formats VAT rates and builds the UI that lets a user pick one. configChanged must run before
 * getNF, because until then the three shared NumberFormat fields are null. It must run again after
 * a locale change, since the display formats capture the default locale when they are created.
 * addVatRatesToUI and createTaxSelectionDialog turn a list of VatRate models into segments or into
 * a single-choice dialog, and addVatRatesToUI throws if a rate has no id.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List of methods to help in working with VAT rates.
 *
 */
public class VatRateHelper {

    //region -- Number formats
    public static final int FMT_BACKEND = 1;
    public static final int FMT_CONDENSED_DISPLAY = 2;
    public static final int FMT_EDITOR_DISPLAY = 3;
    //endregion

    public static final int VAT_FRACTIONS = 3; // maximum of 3 digits for fractional part of vat rate shown in the UI

    /**
     * These shared, mutable formats are assigned only by configChanged and handed out through
     * getNF.
     */
    public static NumberFormat sNFVatFormatBackend;
    public static NumberFormat sNFVatFormatDisplay;
    public static NumberFormat sNFVatFormatEditorDisplay;

    public static void configChanged() {
        sNFVatFormatBackend = NumberFormat.getInstance(Locale.US);
        // Backend text always has exactly five decimals and a period separator, whatever the
        // device locale; for example, 21 becomes 21.00000 and 7.5 becomes 7.50000.
        sNFVatFormatBackend.setMinimumFractionDigits(5);
        sNFVatFormatBackend.setMaximumFractionDigits(5);

        // number format for display of VAT
        sNFVatFormatDisplay = NumberFormat.getInstance();
        // The condensed display shows one to three decimals in the device locale; in an English
        // locale, 21 gives 21.0 and 7.6543 gives 7.654.
        sNFVatFormatDisplay.setMinimumFractionDigits(1);
        sNFVatFormatDisplay.setMaximumFractionDigits(VAT_FRACTIONS);

        // number format for display of VAT
        sNFVatFormatEditorDisplay = NumberFormat.getInstance();
        // The editor display always shows exactly three decimals, so 21 gives 21.000 in an English
        // locale.
        sNFVatFormatEditorDisplay.setMinimumFractionDigits(VAT_FRACTIONS);
        sNFVatFormatEditorDisplay.setMaximumFractionDigits(VAT_FRACTIONS);
    }

    //region -- Get methods
    public static NumberFormat getNF(final int nfKind) {
        NumberFormat nf;
        switch (nfKind) {
            case FMT_CONDENSED_DISPLAY:
                nf = sNFVatFormatDisplay;
                break;
            case FMT_EDITOR_DISPLAY:
                nf = sNFVatFormatEditorDisplay;
                break;

            // FMT_BACKEND and any unknown kind both fall through to the backend format.
            default:
                nf = sNFVatFormatBackend;
                break;
        }
        return nf;
    }

    public static void addVatRatesToUI(final SegmentedButton group, final List<VatRate> vatRates){
        // Existing segments are removed first, so each call rebuilds the group from the list, and
        // an empty list leaves the group empty.
        group.removeAllViews();

        if (vatRates.isEmpty()) {
            //Nothing to do
            return;
        } else {
            // first
            if(vatRates.get(0).getId() == null)
            {
                // A null id throws before the segment is added, since the id is the segment's key.
                // Segments already added for earlier rates stay in the group.
                throwNullVatIdException(vatRates);
            }
            final TextView child = (TextView) LayoutInflater.from(group.getContext()).inflate(R.layout.segment_vat_rate_legacy, group, false);
            child.setText(vatRates.get(0).getAsDisplayString());
            group.addSegment(vatRates.get(0).getId(), child, true);

            if (vatRates.size() == 1) {
                return;
            }
            // other
            for (int i = 1; i < vatRates.size(); i++) {
                if(vatRates.get(i).getId() == null)
                {
                    throwNullVatIdException(vatRates);
                }
                // Rates after the first are checked, inflated and added the same way, in list
                // order.
                final TextView otherChild = (TextView) LayoutInflater.from(group.getContext()).inflate(R.layout.segment_vat_rate_legacy, group, false);
                otherChild.setText(vatRates.get(i).getAsDisplayString());
                group.addSegment(vatRates.get(i).getId(), otherChild, true);
            }

        }
    }

    @NonNull
    public static AlertDialog createTaxSelectionDialog(final Context context, final List<VatRate> vatRates, final DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Labels are added in list order, so the which index the listener receives is the position
        // of the chosen rate in vatRates.
        final ArrayAdapter<String> adapter
                = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        final List<String> list = new ArrayList<>();
        for (final VatRate vatRate : vatRates) {
            list.add(getTaxLabel(vatRate));
        }
        adapter.addAll(list);
        builder.setTitle(R.string.sumup_product_editor_section_taxes);
        builder.setAdapter(adapter, listener);
        return builder.create();
    }

    public static String getTaxLabel(final VatRate vatRate) {
        // The label is the description, one space, and then the rate's own display string.
        return vatRate.getDescription() + " " + vatRate.getAsDisplayString();
    }

    private static void throwNullVatIdException(final List<VatRate> vatRates) {
        // The message holds the whole list followed by one line for each rate with a null id, so
        // every offending entry is named in the exception.
        final StringBuilder msg = new StringBuilder();
        msg.append("List of vat rates: " + vatRates);
        for(VatRate rate : vatRates)
        {
            if(rate.getId() == null)
            {
                msg.append("\nThe following vat rate has null id: " + rate.toString());
            }
        }

        throw new IllegalStateException(msg.toString());
    }

    public static boolean isValid(final VatRate model) {
        // A rate counts as valid only when its rate value is set and its description is not empty.
        return model.getRate() != null && !model.getDescription().isEmpty();
    }
    //endregion

    public static BigDecimal getVatRate(int vatId, UserModel model) {
        // An id that the user model does not know gives BigDecimal.ZERO, so callers get a zero
        // rate rather than null.
        VatRate vatModel = model.getVatRate(vatId);
        if (vatModel == null) {
            return BigDecimal.ZERO;
        } else {
            return vatModel.getRateValue();
        }
    }

}
