/*
 * Platform progress bar that reports each setProgress call to one optional listener; the
 * constructors only pass their arguments to the base class.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {

    private OnProgressChangeListener listener;

    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setOnProgressBarChangedListener(OnProgressChangeListener newListener) {
        listener = newListener;
    }

    @Override
    public void setProgress(int progress) {
        // The listener gets the value as passed, after the base class has applied it, and the base
        // class may have clamped it to the bar's range.
        super.setProgress(progress);
        if (listener != null) {
            listener.onProgressChanged(progress);
        }
    }

    public interface OnProgressChangeListener {

        void onProgressChanged(int progress);
    }
}
