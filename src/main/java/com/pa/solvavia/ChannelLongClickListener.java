/*
 * Opens a channel options dialog on a long press, with a menu built from the pressed channel and
 * the list's current view mode.
 */
package com.pa.solvavia;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.pa.solvavia.data.Channel;
import com.pa.solvavia.ui.ChannelMenuItem;
import com.pa.solvavia.ui.ChannelOptionsDialog;

final class ChannelLongClickListener implements AdapterView.OnItemLongClickListener {
    final PlayerActivity playerActivity;

    ChannelLongClickListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.playerActivity.channelGroups.getChannel(position) != null) {
            PlayerActivity playerActivity = this.playerActivity;
            Channel selectedChannel = playerActivity.channelGroups.getChannel(position);
            if (selectedChannel != null) {
                FragmentTransaction ft = playerActivity.getFragmentManager().beginTransaction();
                // Any dialog already shown under the "dialog" tag is removed in the same
                // transaction, so only one options dialog stays open.
                Fragment prev = playerActivity.getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.disallowAddToBackStack();
                playerActivity.dialogFragment = ChannelOptionsDialog.newInstance(position, selectedChannel, ChannelMenuItem.buildChannelMenu(selectedChannel, playerActivity.channelList.getViewMode()));
                playerActivity.dialogFragment.show(ft, "dialog");
                playerActivity.applySystemUiFlags();
            }
        }
        // Always true, so the long press is consumed even for positions without a channel, and no
        // item click follows it.
        return true;
    }
}
