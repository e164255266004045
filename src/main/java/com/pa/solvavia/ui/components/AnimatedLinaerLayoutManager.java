package com.pa.solvavia.ui.components;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list layout that lets the RecyclerView animate rows as the result list changes.
 */
public final class AnimatedLinaerLayoutManager extends LinearLayoutManager {

    public AnimatedLinaerLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return true;
    }
}
