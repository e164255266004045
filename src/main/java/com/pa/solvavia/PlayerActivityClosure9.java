package com.pa.solvavia;

import android.view.View;

final class PlayerActivityClosure9 implements View.OnLongClickListener {
    final PlayerActivity playerActivity;

    PlayerActivityClosure9(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    /**
     * Long presses are left unhandled; returning false passes the event on to default handling.
     */
    @Override
    public final boolean onLongClick(View v) {
        return false;
    }
}
