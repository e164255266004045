/*
 * Builds a text of the player's state, its video format and three fields read from the activity,
 * and writes it into a TextView. updateAndPost refreshes the text and also queues this object as
 * the TextView's Runnable one second later, so after the first call the text keeps refreshing
 * every second. Player state callbacks refresh it as well. Adding the player listener and setting
 * started are left to the caller, since this class only clears started. stop() does nothing while
 * started is false.
 */
package com.pa.solvavia.debug;

import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.pa.solvavia.PlayerActivity;

import java.util.Locale;

/**
 * Debug overlay text: the player's state and video format, with the activity's zap time, error
 * state and last playback event. Refreshed on player state changes and every second while started;
 * stop() ends both.
 */
public final class DebugInfoHelper implements Player.EventListener, Runnable {
    private static final int REFRESH_INTERVAL_MS = 1000;

    private final PlayerActivity activity;
    public final SimpleExoPlayer player;
    private final TextView textView;
    public boolean started = false;

    public DebugInfoHelper(PlayerActivity activity, SimpleExoPlayer player, TextView textView) {
        this.activity = activity;
        this.player = player;
        this.textView = textView;
    }

    public final void stop() {
        if (started) {
            started = false;
            player.removeListener(this);
            textView.removeCallbacks(this);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        updateAndPost();
    }

    @Override
    public void run() {
        updateAndPost();
    }

    public final void updateAndPost() {
        textView.setText(getPlayerStateString() + getVideoString()
                + String.format(Locale.US, "\nzap:%.2fs error:%s event:%s", activity.lastZapSeconds, activity.errorStateName, activity.playbackEvent));
        // Removing any pending post before posting keeps a single refresh queued, so state
        // callbacks and the timer do not pile up into several parallel loops.
        textView.removeCallbacks(this);
        textView.postDelayed(this, REFRESH_INTERVAL_MS);
    }

    private String getPlayerStateString() {
        String text = "playWhenReady:" + player.getPlayWhenReady() + " playbackState:";
        // Turns ExoPlayer's playback state constants into words; any other value shows "unknown".
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return text + "buffering";
            case Player.STATE_ENDED:
                return text + "ended";
            case Player.STATE_IDLE:
                return text + "idle";
            case Player.STATE_READY:
                return text + "ready";
            default:
                return text + "unknown";
        }
    }

    private String getVideoString() {
        Format format = player.getVideoFormat();
        // When the player reports no video format, the video line is left out entirely.
        if (format == null) {
            return "";
        }
        return "\n" + format.sampleMimeType + " " + format.width + "x" + format.height + " " + format.bitrate + "bps";
    }
}
