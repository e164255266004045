/*
 * Tracks one pending request under the fixed request code 21: when it was last made, the last code
 * seen, and whether it is still pending.
 */
package com.pa.solvavia.util;

import android.support.v7.app.AppCompatActivity;

public final class RequestState {
    public final int requestCode;

    public long lastTimeMillis = 0;
    public int lastCode = -1;
    public boolean pending = false;

    private final AppCompatActivity activity;

    public RequestState(AppCompatActivity activity) {
        this.activity = activity;

        requestCode = 21;
    }
    
    /**
     * Leaves lastCode as it is.
     */
    public final void reset() {
        this.lastTimeMillis = 0;
        this.pending = false;
    }
}
