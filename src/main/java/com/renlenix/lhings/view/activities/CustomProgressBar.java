package com.renlenix.lhings.view.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning progress view of loader_activity.
 */
public class CustomProgressBar extends ProgressBar {

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    /**
     * Shows the bar running.
     */
    public void startAnimation() {
        setVisibility(VISIBLE);
    }

    /**
     * Hides the bar.
     */
    public void dismiss() {
        setVisibility(GONE);
    }
}
