package com.pa.solvavia.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Row that reports its checked state through the Checkable interface, so the list's choice mode
 * can mark the selected row. Its drawable state then uses both activated and checked.
 */
public class ProgramsRowLayout extends LinearLayout implements Checkable {

    // This state set contains the state for when the View is activated
    // and state for when the View is checked
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_activated,
            android.R.attr.state_checked
    };

    private boolean checked;

    // Override the onCreateDrawableState method to add a custom state
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Create the combined drawable state array
        int[] drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.length);

        // If the View is checked, merge the CHECKED_STATE_SET with the drawable state
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    public ProgramsRowLayout(Context context) {
        super(context);
    }

    public ProgramsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramsRowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // Skipping redundant calls avoids needless drawable-state refreshes while the list rebinds
        // its rows.
        if(this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Toggle the checked state
        setChecked(!checked);
    }
}
