/*
 * Runs the activity's initializer while the activity is still active; once stopped, it finishes
 * the activity instead and ignores any exception finish throws.
 */
package com.pa.solvavia;

final class PlayerActivityClosure5 implements Runnable {
    final PlayerActivity playerActivity;

    PlayerActivityClosure5(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final void run() {
        if (!PlayerActivity.activityStopped) {
            this.playerActivity.openInitializer();
        } else {
            try {
                this.playerActivity.finish();
            } catch (Exception ignored) {
            }
        }
    }
}
