/*
 * Handles taps on channel list entries. In touch mode with the list open, it defers the switch.
 * Tapping the accessible channel that is already playing only hides the group controls. Any other
 * tap switches the channel and tidies the on-screen controls.
 */
package com.pa.solvavia;

import android.view.View;
import android.widget.AdapterView;

import com.pa.solvavia.ui.ChannelListView;

final class ChannelClickListener implements AdapterView.OnItemClickListener {
    final PlayerActivity playerActivity;

    ChannelClickListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.playerActivity.channelListOpen && this.playerActivity.channelList.isInTouchMode()) {
            // The switch is deferred: the position is stored and scheduleChannelSwitch performs it
            // later.
            this.playerActivity.pendingChannelIndex = position;
            this.playerActivity.scheduleChannelSwitch();
            return;
        }
        // Reselecting the channel already playing does not restart playback when it is accessible
        // and the list is visible.
        if (position == this.playerActivity.currentChannelPosition && this.playerActivity.channelGroups.isChannelAccessible(position) && this.playerActivity.channelList.isShown()) {
            this.playerActivity.channelList.hideGroupControls();
            return;
        }
        this.playerActivity.hideControls();
        // For a channel entry, the channel's name is shown at the top before the selection is
        // made.
        if (this.playerActivity.channelGroups.hasChannelAt(position)) {
            PlayerActivity.showTopInfo(this.playerActivity, this.playerActivity.channelGroups.getChannel(position).getDisplayName());
        }
        this.playerActivity.selectGroupChannel(position);
        // Grid mode hides the group controls after the selection.
        if (this.playerActivity.channelList.getViewMode() == ChannelListView.ViewMode.MODE_GRID) {
            this.playerActivity.channelList.hideGroupControls();
        }
        // Reapplied last, after the controls have been hidden and the selection made.
        this.playerActivity.applySystemUiFlags();
    }
}
