/*
 * Reports a long D-pad left press as consumed only while the channel list is open and a fragment
 * container exists; it takes no other action.
 */
package com.pa.solvavia;

import com.pa.solvavia.ui.ChannelListView;

final class PanelDpadLeftListener implements ChannelListView.DpadLeftLongPressListener {
    final PlayerActivity playerActivity;

    PanelDpadLeftListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final boolean onDpadLeftLongPress() {
        return this.playerActivity.channelListOpen && this.playerActivity.fragmentContainer != null;
    }
}
