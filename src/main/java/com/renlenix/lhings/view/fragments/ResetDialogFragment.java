package com.renlenix.lhings.view.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renlenix.lhings.R;

/**
 * Asks the user to confirm a reset. The host activity must implement DialogListener; it tells
 * this dialog apart by its tag, R.string.reset.
 */
public class ResetDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogListener listener = (DialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(ResetDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(ResetDialogFragment.this);
                    }
                })
                .create();
    }
}
