package com.pa.solvavia;

/**
 * Retry step after a playback error. The position is read at run time, so a channel change made
 * before it runs is the one retried.
 */
final class ErrorRetryRunnable implements Runnable {
    final PlayerActivity activity;

    ErrorRetryRunnable(PlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Retries playback by reselecting the current position, unless the activity has stopped.
     */
    @Override
    public final void run() {
        if (!PlayerActivity.activityStopped) {
            this.activity.selectGroupChannel(this.activity.currentChannelPosition);
        }
    }
}
