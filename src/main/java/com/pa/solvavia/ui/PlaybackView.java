/*
 * Adds no behaviour to ExoPlayer's PlayerControlView; its three constructors pass context,
 * attributes and style straight to the base class, so it can be used from layouts.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerControlView;

public class PlaybackView extends PlayerControlView {

    public PlaybackView(Context context) {
        super(context);
    }

    public PlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
