/*
 * Records each list selection in the static PlayerActivity.currentChannelIndex, and schedules a
 * channel switch only while the channel list is open.
 */
package com.pa.solvavia;

import android.view.View;
import android.widget.AdapterView;

final class ChannelItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final PlayerActivity playerActivity;

    ChannelItemSelectedListener(PlayerActivity activity) {
        this.playerActivity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stored even when the list is closed, so the index stays current for later use.
        PlayerActivity.currentChannelIndex = position;
        if (this.playerActivity.channelListOpen) {
            this.playerActivity.scheduleChannelSwitch();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
