package com.pa.solvavia.utils;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Timing state of one held key, the D-pad left key: when the press started, whether it became a
 * long press and the last action seen. PlayerActivity reads and updates it in dispatchKeyEvent.
 */
public final class KeyLongPressDetector {
    public final Activity activity;
    public int keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
    public long pressStart = 0L;
    public boolean longPressed = false;
    /**
     * -1 is not a KeyEvent action, so it marks that no action has been seen yet.
     */
    public int lastAction = -1;

    public KeyLongPressDetector(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the detector to idle and keeps keyCode as it is.
     */
    public final void reset() {
        pressStart = 0L;
        longPressed = false;
        lastAction = -1;
    }
}
