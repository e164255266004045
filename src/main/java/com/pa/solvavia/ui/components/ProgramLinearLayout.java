/*
 * Layout that adds two custom drawable states, highlighted and now-playing, which its state-list
 * drawables can match. Each setter refreshes the drawable state only when its flag changes, and
 * onCreateDrawableState adds the attribute for each flag that is set.
 */
package com.pa.solvavia.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pa.solvavia.R;

public class ProgramLinearLayout extends LinearLayout {

    private static final int[] HIGHLIGHTED_STATE_SET = {R.attr.state_highlighted};
    private static final int[] NOW_PLAYING_STATE_SET = {R.attr.state_now_playing};

    private boolean highlighted = false;
    private boolean nowPlaying = false;

    public ProgramLinearLayout(Context context) {
        super(context);
    }

    public ProgramLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            refreshDrawableState();
        }
    }

    public void setNowPlaying(boolean nowPlaying) {
        if (this.nowPlaying != nowPlaying) {
            this.nowPlaying = nowPlaying;
            refreshDrawableState();
        }
    }

    /**
     * Two extra slots are reserved, one per custom state, so both fit when both flags are true.
     * For example, with both set the array ends with state_highlighted and then state_now_playing.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Create the combined drawable state array
        int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (highlighted) {
            mergeDrawableStates(drawableState, HIGHLIGHTED_STATE_SET);
        }
        if (nowPlaying) {
            mergeDrawableStates(drawableState, NOW_PLAYING_STATE_SET);
        }
        return drawableState;
    }
}
