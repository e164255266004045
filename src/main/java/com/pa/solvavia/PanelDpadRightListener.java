/*
 * On a long D-pad right press while the channel list is open, moves focus into the fragment
 * container and consumes the press; otherwise leaves it unhandled.
 */
package com.pa.solvavia;

import com.pa.solvavia.ui.ChannelListView;

final class PanelDpadRightListener implements ChannelListView.DpadRightLongPressListener {
    final PlayerActivity playerActivity;

    PanelDpadRightListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final boolean onDpadRightLongPress() {
        if (this.playerActivity.channelListOpen && this.playerActivity.fragmentContainer != null) {
            this.playerActivity.fragmentContainer.requestFocus();
            return true;
        }
        return false;
    }
}
