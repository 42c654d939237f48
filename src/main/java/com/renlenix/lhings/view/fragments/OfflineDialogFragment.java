package com.renlenix.lhings.view.fragments;

import com.renlenix.lhings.R;

/**
 * Asks the user to confirm going offline. The host tells this dialog apart by its tag, R.string.offline.
 */
public class OfflineDialogFragment extends ConfirmDialogFragment {

    public OfflineDialogFragment() {
        super(R.string.offline, R.string.offline_message);
    }
}
