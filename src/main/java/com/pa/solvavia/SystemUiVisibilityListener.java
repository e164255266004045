/*
 * Records each system UI visibility change on the activity, then has the activity refresh its
 * system UI.
 */
package com.pa.solvavia;

import android.view.View;

final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final PlayerActivity playerActivity;

    SystemUiVisibilityListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        this.playerActivity.systemUiVisibility = visibility;
        this.playerActivity.refreshSystemUi();
    }
}
