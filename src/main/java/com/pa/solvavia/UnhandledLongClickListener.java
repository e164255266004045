/*
 * Returns false for every long click, so it never consumes one and the view's default long-click
 * handling continues.
 */
package com.pa.solvavia;

import android.view.View;

final class UnhandledLongClickListener implements View.OnLongClickListener {
    final PlayerActivity playerActivity;

    UnhandledLongClickListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        return false;
    }
}
