/*
 * Builds a plain alert dialog with a title, an explanatory message and one close button. No
 * payment flow or balance update runs from it.
 */
package com.dravizo.vivi.payment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.dravizo.vivi.R;

/**
 * Stand-in for the billing service, which is not rebuilt: the dialog tells how to recharge and
 * closes. Nothing is paid and the balances stay as they are.
 */
public class PaymentDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null button listener means a tap only dismisses the dialog, which is how AlertDialog
        // buttons behave by default.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_title)
                .setMessage(R.string.payment_info)
                .setPositiveButton(R.string.lbl_close, null)
                .create();
    }
}
