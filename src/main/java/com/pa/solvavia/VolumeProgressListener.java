/*
 * Forwards each progress change value, together with the owning activity, to
 * PlayerActivity.showVolumeDebugInfo.
 */
package com.pa.solvavia;

import com.pa.solvavia.ui.ProgressBar;

final class VolumeProgressListener implements ProgressBar.OnProgressChangeListener {
    final PlayerActivity playerActivity;

    VolumeProgressListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final void onProgressChanged(int value) {
        PlayerActivity.showVolumeDebugInfo(this.playerActivity, value);
    }
}
