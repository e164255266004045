package com.pa.solvavia;

import com.pa.solvavia.data.Channel;

/**
 * Reads all state from the activity when it runs, not when it was created, so it acts on the
 * channel that is current then.
 */
final class BufferingTimeoutRunnable implements Runnable {
    final PlayerActivity playerActivity;

    BufferingTimeoutRunnable(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    /**
     * Does nothing once the activity is stopped. Plays the current channel's stream URL, or
     * reselects the channel at the current position when the stream has a fixed duration.
     */
    @Override
    public final void run() {
        // activityStopped is static, so it is shared across activity instances rather than tied to
        // this one.
        if (!PlayerActivity.activityStopped) {
            if (!this.playerActivity.fixedDurationStream) {
                Channel channel = this.playerActivity.channelGroups.currentChannel;
                // There may be no current channel yet, so a null channel skips playback.
                if (channel != null) {
                    this.playerActivity.playStream(channel.getStreamSource());
                }
            } else {
                this.playerActivity.selectGroupChannel(this.playerActivity.currentChannelPosition);
            }
        }
    }
}
