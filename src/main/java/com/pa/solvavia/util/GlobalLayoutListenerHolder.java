/*
 * Keeps an activity's content view sized to the visible part of the window, which shrinks when a
 * soft keyboard or similar overlay takes space. On each global layout, the listener reads the
 * visible frame. Only when its height differs from the last one seen does it set the content
 * view's height and bounds and request a new layout. The constructor builds the listener but does
 * not register it; a caller must add layoutListener to a ViewTreeObserver.
 */
package com.pa.solvavia.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class GlobalLayoutListenerHolder {
    public View contentView;
    Rect visibleFrame;
    FrameLayout.LayoutParams contentParams;
    public ViewGroup contentRoot;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public ViewTreeObserver observer;
    /**
     * Starts at 0 so the first layout pass always applies the frame.
     */
    int lastHeight;

    public GlobalLayoutListenerHolder(Activity activity) {
        this.visibleFrame = new Rect();
        this.lastHeight = 0;
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                GlobalLayoutListenerHolder.this.contentRoot.getWindowVisibleDisplayFrame(GlobalLayoutListenerHolder.this.visibleFrame);
                int height = GlobalLayoutListenerHolder.this.visibleFrame.height();
                // Skipping equal heights stops the layout request from re-triggering this listener
                // without end.
                if (height != GlobalLayoutListenerHolder.this.lastHeight) {
                    GlobalLayoutListenerHolder.this.contentParams.height = height;
                    GlobalLayoutListenerHolder.this.contentView.layout(GlobalLayoutListenerHolder.this.visibleFrame.left, GlobalLayoutListenerHolder.this.visibleFrame.top, GlobalLayoutListenerHolder.this.visibleFrame.right, GlobalLayoutListenerHolder.this.visibleFrame.bottom);
                    GlobalLayoutListenerHolder.this.contentView.requestLayout();
                    GlobalLayoutListenerHolder.this.lastHeight = height;
                }
            }
        };
        // Needs setContentView to have run, since getChildAt(0) is the activity's own root view;
        // its params must be FrameLayout params or the cast below fails.
        this.contentRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        this.contentView = contentRoot.getChildAt(0);
        this.contentParams = (FrameLayout.LayoutParams)this.contentView.getLayoutParams();
    }
}
