package com.renlenix.lhings.view.fragments;

import com.renlenix.lhings.R;

/**
 * Asks the user to confirm a reset. The host tells this dialog apart by its tag, R.string.reset.
 */
public class ResetDialogFragment extends ConfirmDialogFragment {

    public ResetDialogFragment() {
        super(R.string.reset, R.string.reset_message);
    }
}
