package com.pa.solvavia.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

/**
 * List view that wraps D-pad up/down selection at the ends, can swallow chosen key codes, and can
 * treat a held D-pad left or right as a long press.
 */
public class GenericListView extends ListView {

    private DpadLeftLongPressListener leftLongPressListener;
    private DpadRightLongPressListener rightLongPressListener;
    private boolean dpadLongPressEnabled = false;
    private long pressStartTime = 0;
    private boolean longPressTriggered = false;
    /**
     * Action of the last dispatched key event; -1 until the first one arrives. Used to tell a
     * fresh ACTION_DOWN from a key-repeat ACTION_DOWN.
     */
    int previousAction = -1;

    private TouchModeStateChangeListener touchModeStateListener;
    
    /**
     * Interface to notify about touch mode state changes.
     */
    public interface TouchModeStateChangeListener {
        void onTouchModeStateChanged(boolean isInTouchMode);
    }
    
    /**
     * Set a listener to be notified when the view's touch mode state changes.
     * 
     * @param listener The listener to notify
     */
    public void setTouchModeStateChangeListener(TouchModeStateChangeListener listener) {
        touchModeStateListener = listener;
        if (listener != null) {
            // The listener is called at once with the current mode, so it never has to wait for
            // the first change to learn it.
            listener.onTouchModeStateChanged(isInTouchMode());
        }
    }
    
    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        super.onTouchModeChanged(isInTouchMode);
        if (touchModeStateListener != null) {
            touchModeStateListener.onTouchModeStateChanged(isInTouchMode);
        }
    }
    
    public interface DpadRightLongPressListener {
    }

    public interface DpadLeftLongPressListener {
        boolean onLeftLongPress();
    }

    public void setOnDpadLeftLongPressListener(
            DpadLeftLongPressListener listener) {
        this.leftLongPressListener = listener;
    }

    public void setOnDpadRightLongPressListener(
            DpadRightLongPressListener listener) {
        this.rightLongPressListener = listener;
    }

    /**
     * Set of key codes that this view should ignore during dispatchKeyEvent.
     * Any key code in this set will be consumed (return true) without propagating.
     */
    public int[] consumedKeyCodes;

    public GenericListView(Context context) {
        super(context);
        configureList();
    }

    public GenericListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureList();
    }

    public GenericListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureList();
    }

    private void configureList() {
        // Fast scroll is always shown, and single choice mode keeps one row checked for the
        // drawable state of checkable rows.
        setFastScrollEnabled(true);
        setFastScrollAlwaysVisible(true);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_INSET);
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        
        // Handle long press events for D-pad left/right if not disabled
        if (dpadLongPressEnabled) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && rightLongPressListener != null) {
                Boolean longPressResult = handleLongPress(KeyEvent.KEYCODE_DPAD_RIGHT, event);
                return longPressResult != null ? longPressResult : true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && leftLongPressListener != null) {
                Boolean longPressResult = handleLongPress(KeyEvent.KEYCODE_DPAD_LEFT, event);
                // A null result means the key was held past the threshold, so the left listener
                // decides whether the event counts as handled.
                return longPressResult != null ? longPressResult : leftLongPressListener.onLeftLongPress();
            }
        }

        // Check if key code is in consumed set
        if (consumedKeyCodes != null && consumedKeyCodes.length != 0) {
            for (int consumedKeyCode : consumedKeyCodes) {
                if (keyCode == consumedKeyCode) {
                    return true;
                }
            }
        }

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // True only for the first ACTION_DOWN of a press. Key repeats keep sending
                // ACTION_DOWN, so holding the key wraps once and does not cycle through the list.
                boolean firstKeyDown = previousAction != KeyEvent.ACTION_DOWN;
                previousAction = KeyEvent.ACTION_DOWN;
                
                if (getAdapter() == null) {
                    return super.dispatchKeyEvent(event);
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    int selectedItemPosition = getSelectedItemPosition();
                    if (selectedItemPosition == 0) {
                        if (firstKeyDown) {
                            // Pressing up on the first row wraps to the last row. With an empty
                            // adapter this would select -1.
                            setSelection(getAdapter().getCount() - 1);
                        }
                        return true; // Don't pass the event to the parent
                    }
                }

                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int selectedItemPosition = getSelectedItemPosition();
                    // The position > 0 check stops wrapping on a one-item list, where the first
                    // row is also the last.
                    if (selectedItemPosition == getAdapter().getCount() - 1 && 
                            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && 
                            selectedItemPosition > 0) {
                        if (firstKeyDown) {
                            setSelection(0);
                        }
                        return true; // Don't pass the event to the parent
                    }
                }

                return super.dispatchKeyEvent(event);

            default:
                // Any other action, such as ACTION_UP, clears the repeat state, so the next
                // ACTION_DOWN can wrap again.
                previousAction = event.getAction();
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Enable or disable D-pad long press handling for left and right keys
     * @param enable true to enable, false to disable
     */
    public void setEnableDpadLongPressListeners(boolean enable) {
        this.dpadLongPressEnabled = enable;
    }

    /**
     * Handle long press events for D-pad left and right keys.
     * Returns null once the key has been held long enough to count as a long press.
     */
    private Boolean handleLongPress(int keyCode, KeyEvent event) {
        // Hold time in milliseconds. The check runs only when a key-repeat ACTION_DOWN arrives, so
        // detection lags by up to one repeat interval.
        final int longPressDuration = 650;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (pressStartTime == 0) pressStartTime = System.currentTimeMillis();

            if (System.currentTimeMillis() - pressStartTime > longPressDuration) {
                longPressTriggered = true;
                // The start time is reset, so if the key is still held, another 650 ms of repeats
                // fire the listener again.
                pressStartTime = 0;
                return null;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (longPressTriggered) {
                resetLongPressState();
                return true;
            } else {
                resetLongPressState();
                // A short press replays the key as a plain ACTION_DOWN on release, so normal
                // navigation happens on key up instead of key down.
                return super.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            }
        }
        // Down events before the threshold are consumed, which holds back the key until it is
        // known whether it is a long press.
        return true;
    }

    private void resetLongPressState() {
        pressStartTime = 0;
        longPressTriggered = false;
    }
}
