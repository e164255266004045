/*
 * Mutable fields of one parsed playlist entry, which PlaylistLoader.onChannel turns into a
 * Channel; toString prints tvgId, name and group.
 */
package com.pa.solvavia.data.reader.playlist;

public final class RawChannel {
    String catchup;
    String tvgShift;
    String epgId;
    String extra;
    String group;
    int index;
    String logo;
    String name;
    String tvgId;
    String url;
    String userAgent;

    @Override
    public final String toString() {
        return "tvgId: " + this.tvgId + ", name: " + this.name + ", group: " + this.group;
    }
}
