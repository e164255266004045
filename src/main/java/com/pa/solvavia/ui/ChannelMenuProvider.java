package com.pa.solvavia.ui;

import java.util.List;

public interface ChannelMenuProvider {
    /**
     * Returns the menu to show after menuItem's action is taken on the channel at position.
     */
    public List<ChannelMenuItem> buildMenu(int position, ChannelMenuItem menuItem);
}
