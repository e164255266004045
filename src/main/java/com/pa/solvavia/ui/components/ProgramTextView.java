/*
 * Text view with the same two custom drawable states as ProgramLinearLayout, state_highlighted and
 * state_now_playing. Its setters switch them, and onCreateDrawableState adds them so state-list
 * colours or backgrounds can react.
 */
package com.pa.solvavia.ui.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.pa.solvavia.R;

public class ProgramTextView extends AppCompatTextView {

    private static final int[] HIGHLIGHTED_STATE_SET = {R.attr.state_highlighted};
    private static final int[] NOW_PLAYING_STATE_SET = {R.attr.state_now_playing};

    private boolean highlighted = false;
    private boolean nowPlaying = false;

    public ProgramTextView(Context context) {
        super(context);
    }

    public ProgramTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Skipping an unchanged value avoids rebuilding the drawable state and redrawing for nothing.
     */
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

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Room for two extra entries is asked for because mergeDrawableStates writes into the
        // existing array and cannot grow it; with both flags set, both attributes fit.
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
