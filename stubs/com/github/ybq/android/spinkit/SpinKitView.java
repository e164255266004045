// Stand-in for com.github.ybq.android.spinkit.SpinKitView (Android-SpinKit, not served by Maven
// Central): a plain indeterminate, spinning ProgressBar inflated from layouts.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike SpinKit's view, no styled sprite drawable is set.
        setIndeterminate(true);
    }
}
