/*
 * Bundles two views of the same loaded channels: a group-name-to-list map whose LinkedHashMap
 * keeps insertion order, and a lookup by numeric id. Both maps are stored as given, not copied.
 */
package com.pa.solvavia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

@SuppressWarnings("serial")
public final class ChannelIndex implements Serializable {
    public final HashMap<Integer, Channel> channelsById;
    final LinkedHashMap<String, ArrayList<Channel>> groupedChannels;

    public ChannelIndex(final LinkedHashMap<String, ArrayList<Channel>> groupedChannels, final HashMap<Integer, Channel> channelsById)
    {
        this.groupedChannels = groupedChannels;
        this.channelsById = channelsById;
    }
}
