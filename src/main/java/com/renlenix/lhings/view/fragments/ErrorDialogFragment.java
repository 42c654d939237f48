package com.renlenix.lhings.view.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    /**
     * Not saved to the Bundle, so a fragment recreated by the system starts with null here.
     */
    private Dialog mDialog = null;

    public ErrorDialogFragment() {
        super();
    }

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    /*
     * Returns the dialog previously set with setDialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns null unless setDialog ran before the fragment was shown. A fragment that the
        // system recreates has none, so it no longer shows as a dialog.
        if (mDialog == null)
            setShowsDialog(false);
        return mDialog;
    }

}
