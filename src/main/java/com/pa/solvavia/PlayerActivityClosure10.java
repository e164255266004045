package com.pa.solvavia;

import android.view.View;

final class PlayerActivityClosure10 implements View.OnLongClickListener {
    final PlayerActivity playerActivity;

    PlayerActivityClosure10(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    /**
     * Long presses are left unhandled; returning false lets the view run its default long-click
     * behavior.
     */
    @Override
    public final boolean onLongClick(View v) {
        return false;
    }
}
