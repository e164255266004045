/*
 * Tracks which channel group is selected in the shared map held by ActivationManager.activation:
 * its name, its position in groupNames, and the current channel. groupNames and favoritesSelected
 * are static, so every instance and the static helpers share them. setFavorites and
 * pruneFavoritesGroup rebuild the map and the name list together and keep "Favorites" first while
 * it exists. The encode and decode helpers turn channel or name lists into hex strings through
 * Java serialization. activation must be set, with groups, before an instance is built.
 */
package com.pa.solvavia.data;

import com.pa.solvavia.util.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ChannelGroups {
    /**
     * Static, so the flag is shared by every instance and follows whichever instance selected a
     * group last.
     */
    public static boolean favoritesSelected = false;
    /**
     * Holds the position of currentGroup in groupNames, not a channel index, and hasPrevious and
     * hasNext read it.
     */
    public int currentIndex = 0;
    public boolean pending = false;
    public int cursor = -1;
    public String currentGroup;
    /**
     * Static like favoritesSelected, so pruneFavoritesGroup can drop the name it removes.
     */
    public static ArrayList<String> groupNames;
    public Channel currentChannel;
    public boolean visible = true;

    /**
     * Requires activation.channelGroups to be non-empty and its first group to hold at least one channel,
     * or this throws.
     */
    public ChannelGroups() {
        String name = ActivationManager.activation.channelGroups.entrySet().iterator().next().getKey();
        // This assigns the static list, so a new instance replaces the names every other instance
        // sees.
        this.groupNames = new ArrayList<>(ActivationManager.activation.channelGroups.keySet());
        this.currentGroup = name;
        updateFavoriteFlag();
        currentChannel = ActivationManager.activation.channelGroups.get(currentGroup).get(0);
        currentIndex = 0;
    }

    /**
     * A name that is not in groupNames is ignored and all state is left as it was. currentChannel
     * is not changed here.
     */
    public final void selectGroup(String name) {
        if (groupNames.contains(name)) {
            if (name != null && name.equals("Favorites")) {
                favoritesSelected = true;
            } else {
                favoritesSelected = false;
            }
            currentIndex = groupNames.indexOf(name);
            this.currentGroup = name;
        }
    }

    public final boolean hasGroup(String name) {
        return groupNames.contains(name);
    }

    /**
     * Names are matched against "All Channels" in the order given, so that group must exist. Every
     * channel with a matching display name is marked and added, and a name listed twice adds its
     * channels twice.
     */
    public final void setFavoritesByName(ArrayList<String> channelNames) {
        ArrayList<Channel> channels = new ArrayList<>();
        ArrayList<Channel> allChannels = getChannels("All Channels");
        for (String str : channelNames) {
            for (Channel channel : allChannels) {
                if (channel.getDisplayName().equals(str)) {
                    channel.favorite = true;
                    channels.add(channel);
                }
            }
        }
        setFavorites(channels);
    }

    /**
     * Returns false for a negative index or a missing group, and otherwise compares the index with
     * the size; in a group of 3, index 2 is true and index 3 is false.
     */
    public final boolean hasChannelAt(int i) {
        if (i < 0) {
            return false;
        }
        if (ActivationManager.activation == null || ActivationManager.activation.channelGroups == null || (ActivationManager.activation.channelGroups.get(currentGroup) == null)) {
            return false;
        }
        return ActivationManager.activation.channelGroups.get(currentGroup).size() > i;
    }

    /**
     * Negative indexes are not rejected here, so -1 returns true for any group that has channels.
     */
    public static boolean groupHasChannelAt(int i, String key) {
        if (ActivationManager.activation == null || ActivationManager.activation.channelGroups == null || (ActivationManager.activation.channelGroups.get(key) == null)) {
            return false;
        }
        return ActivationManager.activation.channelGroups.containsKey(key) && ActivationManager.activation.channelGroups.get(key).size() > i;
    }

    /**
     * True when Favorites is missing or holds no channel.
     */
    public static boolean isFavoritesEmpty() {
        return (ActivationManager.activation.channelGroups.get("Favorites") == null) || (ActivationManager.activation.channelGroups.get("Favorites").size() == 0);
    }

    /**
     * Drops the Favorites group once it holds no channel; true when it was dropped.
     */
    public static boolean pruneFavoritesGroup() {
        if (!ActivationManager.activation.channelGroups.containsKey("Favorites") || !isFavoritesEmpty()) {
            return false;
        }
        ActivationManager.activation.channelGroups.remove("Favorites");
        groupNames = new ArrayList<>(ActivationManager.activation.channelGroups.keySet());
        return true;
    }

    /**
     * Rebuilds the map with "Favorites" first, since putting a key into a LinkedHashMap keeps its
     * old position. Copying the old entries afterwards skips an old "Favorites", so the new list
     * is kept.
     */
    public final void setFavorites(ArrayList<Channel> favorites) {
        LinkedHashMap<String, ArrayList<Channel>> linkedHashMap = new LinkedHashMap<>();
        LinkedHashMap<String, ArrayList<Channel>> map = ActivationManager.activation.channelGroups;
        linkedHashMap.put("Favorites", favorites);
        for (String key : map.keySet()) {
            if (!key.equals("Favorites")) {
                linkedHashMap.put(key, map.get(key));
            }
        }
        ActivationManager.activation.channelGroups = linkedHashMap;
        // The name is kept before the list is rebuilt, so the same group is selected again at its
        // new position.
        String currentSelectedGroup = currentGroup;
        this.groupNames = new ArrayList<>(ActivationManager.activation.channelGroups.keySet());
        selectGroup(currentSelectedGroup);
    }

    public static ArrayList<String> channelNames(ArrayList<Channel> list) {
        ArrayList<String> names = new ArrayList<>();
        for (Channel channel : list) {
            names.add(channel.getDisplayName());
        }
        return names;
    }

    /**
     * Only display names are written, as a serialized list of strings in hex. A null list or a
     * write failure returns an empty string.
     */
    public static String encodeChannels(ArrayList<Channel> channels) {
        if (channels == null) {
            return "";
        }
        ArrayList<String> channelNames = new ArrayList<>();
        for (Channel channel : channels) {
            channelNames.add(channel.getDisplayName());
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(stream);
            objectStream.writeObject(channelNames);
            objectStream.close();
            return SerializationUtils.toHex(stream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses encodeChannels and returns null when the hex cannot be read or deserialized.
     */
    public static ArrayList<String> decodeNames(String encodedNames) {
        try {
            return (ArrayList<String>) SerializationUtils.deserializeFromHex(encodedNames);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects a serialized list of Channel objects, not the name list that encodeChannels writes,
     * and returns null on failure.
     */
    public static ArrayList<Channel> decodeChannels(String encodedChannels) {
        try {
            return (ArrayList<Channel>) SerializationUtils.deserializeFromHex(encodedChannels);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final Channel getChannel(int index) {
        if (index < 0) {
            return null;
        } else if (!hasChannelAt(index)) {
            return null;
        } else if (ActivationManager.activation.channelGroups.get(currentGroup) == null) {
            return null;
        } else {
            return ActivationManager.activation.channelGroups.get(currentGroup).get(index);
        }
    }

    public final ArrayList<Channel> getCurrentChannels() {
        return ActivationManager.activation.channelGroups.get(currentGroup);
    }

    public static ArrayList<Channel> getChannels(String group) {
        return ActivationManager.activation.channelGroups.get(group);
    }

    /**
     * True only when the index is in range and the channel there matches currentChannel by
     * isSameChannel.
     */
    public final boolean isChannelAccessible(int index) {
        return hasChannelAt(index) && currentChannel.isSameChannel(getChannel(index));
    }

    public final boolean hasPrevious() {
        return currentIndex > 0;
    }

    /**
     * With 3 groups and currentIndex 1, both hasPrevious and hasNext are true, and at index 2
     * hasNext is false.
     */
    public final boolean hasNext() {
        return groupNames.size() > currentIndex + 1;
    }

    /**
     * Makes the static flag match currentGroup, and a null group counts as not Favorites.
     */
    public final void updateFavoriteFlag() {
        if (currentGroup != null && currentGroup.equals("Favorites")) {
            favoritesSelected = true;
        } else {
            favoritesSelected = false;
        }
    }
}
