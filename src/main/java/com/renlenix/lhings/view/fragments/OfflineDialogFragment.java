package com.renlenix.lhings.view.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renlenix.lhings.R;

/**
 * Asks the user to confirm going offline. The host activity must implement DialogListener; it tells
 * this dialog apart by its tag, R.string.offline.
 */
public class OfflineDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogListener listener = (DialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.offline)
                .setMessage(R.string.offline_message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(OfflineDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(OfflineDialogFragment.this);
                    }
                })
                .create();
    }
}
