package com.pa.solvavia.data;

import com.pa.solvavia.util.ObjectCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Selection state over the group map held in ActivationManager.activation; the map's key order is
 * the order of groupNames.
 */
public final class ChannelGroups {
    /**
     * Static, so every instance shares one flag; selectGroup and updateFavoriteFlag overwrite it.
     */
    public static boolean favoritesSelected = false;
    public int currentIndex = 0;
    public boolean pending = false;
    public int cursor = -1;
    public String currentGroup;
    public ArrayList<String> groupNames;
    public Channel currentChannel;
    public boolean visible = true;

    /**
     * Requires activation.groups to be non-empty and its first group to hold at least one channel,
     * or this throws.
     */
    public ChannelGroups() {
        String name = ActivationManager.activation.groups.entrySet().iterator().next().getKey();
        this.groupNames = new ArrayList<>(ActivationManager.activation.groups.keySet());
        this.currentGroup = name;
        updateFavoriteFlag();
        currentChannel = ActivationManager.activation.groups.get(currentGroup).get(0);
        currentIndex = 0;
    }

    /**
     * Names not in groupNames are ignored, so selection and the favorites flag stay unchanged.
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
     * Matches by exact name against "All Channels"; a name that fits several channels marks and
     * adds each of them, and unmatched names are skipped.
     */
    public final void setFavoritesByName(ArrayList<String> channelNames) {
        ArrayList<Channel> channels = new ArrayList<>();
        ArrayList<Channel> allChannels = getChannels("All Channels");
        for (String str : channelNames) {
            for (Channel channel : allChannels) {
                if (channel.getName().equals(str)) {
                    channel.favorite = true;
                    channels.add(channel);
                }
            }
        }
        setFavorites(channels);
    }

    public final boolean hasChannelAt(int i) {
        if (i < 0) {
            return false;
        }
        // Guards against activation or its groups not yet being loaded, and against currentGroup
        // being absent from the map.
        if (ActivationManager.activation == null || ActivationManager.activation.groups == null || (ActivationManager.activation.groups.get(currentGroup) == null)) {
            return false;
        }
        return ActivationManager.activation.groups.get(currentGroup).size() > i;
    }

    public static boolean groupHasChannelAt(int i, String key) {
        if (ActivationManager.activation == null || ActivationManager.activation.groups == null || (ActivationManager.activation.groups.get(key) == null)) {
            return false;
        }
        // The containsKey check repeats the null check above; a group that maps to null counts as
        // absent.
        return ActivationManager.activation.groups.containsKey(key) && ActivationManager.activation.groups.get(key).size() > i;
    }

    public static boolean isFavoritesEmpty() {
        return (ActivationManager.activation.groups.get("Favorites") == null) || (ActivationManager.activation.groups.get("Favorites").size() == 0);
    }

    /**
     * Rebuilds the map with "Favorites" first, since putting a key into a LinkedHashMap keeps its
     * old position. Copying the old entries afterwards does not move "Favorites" when it is
     * already present, but it does overwrite its value with the old list.
     */
    public final void setFavorites(ArrayList<Channel> favorites) {
        LinkedHashMap<String, ArrayList<Channel>> linkedHashMap = new LinkedHashMap<>();
        LinkedHashMap<String, ArrayList<Channel>> map = ActivationManager.activation.groups;
        linkedHashMap.put("Favorites", favorites);
        for (String key : map.keySet()) {
            linkedHashMap.put(key, map.get(key));
        }
        ActivationManager.activation.groups = linkedHashMap;
        // The name is saved before groupNames is rebuilt, so selectGroup can look up the new index
        // of the same group.
        String currentSelectedGroup = currentGroup;
        this.groupNames = new ArrayList<>(ActivationManager.activation.groups.keySet());
        selectGroup(currentSelectedGroup);
    }

    public static ArrayList<String> channelNames(ArrayList<Channel> list) {
        ArrayList<String> names = new ArrayList<>();
        for (Channel channel : list) {
            names.add(channel.getName());
        }
        return names;
    }

    /**
     * Only the names are serialized, so decodeChannels cannot rebuild Channel objects from this
     * output; use decodeNames. Returns "" on null input or on a write failure.
     */
    public static String encodeChannels(ArrayList<Channel> channels) {
        if (channels == null) {
            return "";
        }
        ArrayList<String> channelNames = new ArrayList<>();
        for (Channel channel : channels) {
            channelNames.add(channel.getName());
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(stream);
            objectStream.writeObject(channelNames);
            objectStream.close();
            return ObjectCodec.encode(stream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null on decode failure; an unchecked cast, so the element type is not verified.
     */
    public static ArrayList<String> decodeNames(String encodedNames) {
        try {
            return (ArrayList<String>) ObjectCodec.decode(encodedNames);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList<Channel> decodeChannels(String encodedChannels) {
        try {
            return (ArrayList<Channel>) ObjectCodec.decode(encodedChannels);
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
        } else if (ActivationManager.activation.groups.get(currentGroup) == null) {
            return null;
        } else {
            return ActivationManager.activation.groups.get(currentGroup).get(index);
        }
    }

    public final ArrayList<Channel> getCurrentChannels() {
        return ActivationManager.activation.groups.get(currentGroup);
    }

    public static ArrayList<Channel> getChannels(String group) {
        return ActivationManager.activation.groups.get(group);
    }

    public final boolean isChannelAccessible(int index) {
        // Requires currentChannel to be non-null.
        return hasChannelAt(index) && currentChannel.isSameAs(getChannel(index));
    }

    public final boolean hasPrevious() {
        return currentIndex > 0;
    }

    public final boolean hasNext() {
        // Checks the group index, not the channel index: true while some group follows
        // currentIndex.
        return groupNames.size() > currentIndex + 1;
    }

    public final void updateFavoriteFlag() {
        if (currentGroup != null && currentGroup.equals("Favorites")) {
            favoritesSelected = true;
        } else {
            favoritesSelected = false;
        }
    }
}
