/*
 * Builds the menu offered for a channel. buildChannelMenu returns three entries: an info entry, a
 * favorite toggle chosen from the channel's favorite flag, and a view-mode switch chosen from the
 * current mode. Each entry carries an action code that callers compare against the ACTION_
 * constants, plus the title and icon that ChannelMenuAdapter draws.
 */
package com.pa.solvavia.ui;

import com.pa.solvavia.R;
import com.pa.solvavia.data.Channel;

import java.util.ArrayList;
import java.util.List;

public final class ChannelMenuItem {
    String title;
    int iconRes;
    public int action;
    /**
     * Action codes are compared by value, so each must stay distinct; note that switch-to-list is
     * 3 and switch-to-grid is 4.
     */
    public static final int ACTION_ADD_FAVORITE=1;
    public static final int ACTION_REMOVE_FAVORITE =2;
    public static final int ACTION_SWITCH_TO_GRID =4;
    public static final int ACTION_SWITCH_TO_LIST =3;
    public static final int ACTION_INFO=5;

    private ChannelMenuItem(int action,int iconRes,String title){
        this.title = title;
        this.action = action;
        this.iconRes = iconRes;
    }

    /**
     * Returns null for a null channel. Example: a favorite channel shown in MODE_LIST yields Info,
     * Remove from Favorites and Switch to Grid Mode, in that order.
     */
    public static List<ChannelMenuItem> buildChannelMenu(Channel channel, int viewMode){
        if(channel ==null){
            return null;
        }
        List<ChannelMenuItem> channelMenuItems = new ArrayList<>();
        channelMenuItems.add(new ChannelMenuItem(ACTION_INFO,R.drawable.ic_info,"Info"));
        if(!channel.favorite){
            channelMenuItems.add(new ChannelMenuItem(ACTION_ADD_FAVORITE,R.drawable.ic_action_star,"Add to Favorites"));
        }else {
            channelMenuItems.add(new ChannelMenuItem(ACTION_REMOVE_FAVORITE,R.drawable.ic_action_unstar,"Remove from Favorites"));
        }
        if(viewMode == ChannelListView.ViewMode.MODE_LIST){
            // Any viewMode other than MODE_LIST is treated as grid mode and offers the switch back
            // to list.
            channelMenuItems.add(new ChannelMenuItem(ACTION_SWITCH_TO_GRID,R.drawable.ic_view_grid,"Switch to Grid Mode"));
        }
        else {
            channelMenuItems.add(new ChannelMenuItem(ACTION_SWITCH_TO_LIST,R.drawable.ic_view_list,"Switch to List Mode"));
        }
        return  channelMenuItems;
    }
}
