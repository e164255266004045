/*
 * Time bar that passes each update on to a second DefaultTimeBar held in target while also keeping
 * its own state. Position, buffered position, duration, ad groups, key increments and enabled
 * state go to target first and are then applied here. Drawing and accessibility setup run on both
 * bars, while touch and key input go only to target. A scrub listener added before target is set
 * is kept in pendingScrubListener.
 */
package com.pa.solvavia.ui.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;

public class ProxyTimeBar extends DefaultTimeBar {

    public DefaultTimeBar target;

    public interface ProxyTimeBarListener {
    }

    public OnScrubListener pendingScrubListener;

    private ProxyTimeBarListener proxyListener;

    public ProxyTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPosition(long position) {
        if (target != null) {
            target.setPosition(position);
        }
        super.setPosition(position);
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        if (target != null) {
            target.setBufferedPosition(bufferedPosition);
        }
        super.setBufferedPosition(bufferedPosition);
    }

    @Override
    public void setDuration(long duration) {
        if (target != null) {
            target.setDuration(duration);
        }
        super.setDuration(duration);
    }

    public void setProxyTimeBarListener(ProxyTimeBarListener listener) {
        this.proxyListener = listener;
    }

    @Override
    public void addListener(TimeBar.OnScrubListener listener) {
        if (target != null) {
            target.addListener(listener);
        } else {
            // Only the most recent listener is kept, since each call overwrites this field; the
            // listener is still registered on this bar as well.
            pendingScrubListener = listener;
        }
        super.addListener(listener);
    }

    @Override
    public void setKeyTimeIncrement(long time) {
        if (target != null) {
            target.setKeyTimeIncrement(time);
        }
        super.setKeyTimeIncrement(time);
    }

    @Override
    public void setKeyCountIncrement(int count) {
        if (target != null) {
            target.setKeyCountIncrement(count);
        }
        super.setKeyCountIncrement(count);
    }

    @Override
    public void setAdGroupTimesMs(long[] adGroupTimesMs, boolean[] playedAdGroups, int adGroupCount) {
        if (target != null) {
            target.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount);
        }
        super.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, adGroupCount);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (target != null) {
            target.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    @SuppressLint("WrongCall")
    @Override
    public void onDraw(Canvas canvas) {
        // target is read without a null check here and in the touch, key and accessibility-event
        // handlers, so it must be set before the bar is drawn or gets input.
        target.onDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This bar's own touch handling never runs; the event and the result belong entirely to
        // target.
        return target.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses are likewise handled only by target, which applies the key increments passed
        // on above.
        return target.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        target.onInitializeAccessibilityEvent(event);
        super.onInitializeAccessibilityEvent(event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        if (target != null) {
            target.onInitializeAccessibilityNodeInfo(info);
        }
        super.onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        // Because && short-circuits, target only performs the action when this bar's own call
        // returned true, and the result is true only if both accepted it.
        return super.performAccessibilityAction(action, args) && target.performAccessibilityAction(action, args);
    }
}
