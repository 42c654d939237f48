/*
 * Declares callbacks for a dialog's positive and negative buttons, each receiving the clicked
 * DialogFragment.
 */
package com.renlenix.lhings.view.fragments;

import android.support.v4.app.DialogFragment;

public interface DialogListener {
    public void onDialogPositiveClick(DialogFragment dialog);

    public void onDialogNegativeClick(DialogFragment dialog);
}
