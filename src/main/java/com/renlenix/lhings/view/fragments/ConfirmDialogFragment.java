/*
 * Builds a two-button alert from a title and a message given by each subclass, and reports which
 * button was pressed to the host activity through DialogListener. It passes itself along so the
 * host can read its tag.
 */
package com.renlenix.lhings.view.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renlenix.lhings.R;

/**
 * Asks the user to confirm a request. The host activity must implement DialogListener; it tells
 * the dialogs apart by their tags.
 */
public abstract class ConfirmDialogFragment extends DialogFragment {

    /**
     * String resource ids, not text.
     */
    private final int title;
    private final int message;

    /**
     * Subclasses pass fixed ids from their no-argument constructors, which the system uses when it
     * re-creates the fragment.
     */
    protected ConfirmDialogFragment(int title, int message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Throws ClassCastException when the host activity does not implement DialogListener.
        final DialogListener listener = (DialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passing the fragment itself lets the host call getTag to learn which
                        // request was confirmed.
                        listener.onDialogPositiveClick(ConfirmDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(ConfirmDialogFragment.this);
                    }
                })
                .create();
    }
}
