package com.pa.solvavia.ui;

import java.util.List;

public interface ChannelMenuProvider {
    /**
     * Returns the menu to show after action is taken on menuItem.
     */
    public List<ChannelMenuItem> buildMenu(int action, ChannelMenuItem menuItem);
}
