/*
 * Holds one playlist channel: its name, stream address, group, EPG id and UI flags. It hands out a
 * StreamSource that pairs the stream address with the user agent for playback. The constructor
 * normalizes the name and keeps a lowercase search form. When BB code is on, it also stores an
 * HTML form in plainName and strips bracket tags from the display name. There are two ways to
 * compare channels: equals and hashCode use the full field set including selection, while
 * isSameChannel matches only name, stream address and EPG id.
 */
package com.pa.solvavia.data;

import android.net.Uri;

import com.pa.solvavia.util.BbCodeConverter;

import java.io.Serializable;
import java.util.Objects;

public final class Channel implements Serializable {
    public String logoUrl;
    public int index;
    public String epgChannelId;
    public int id;
    public String group;
    public int sortOrder;
    public String groupName;
    public boolean selected;
    String name;
    String streamUrl;
    public String userAgent;
    String plainName;
    String searchName;
    boolean bbCodeEnabled;
    public boolean favorite;
    public int rank;
    public String catchup;
    public int playlistIndex;

    /**
     * The name is trimmed, or becomes "" when null, and searchName is taken from it before any tag
     * stripping. Example with BB code on: "[b]News[/b] HD" gives name "News HD", searchName
     * "[b]news[/b] hd" and plainName "<b>News</b> HD".
     */
    public Channel(String name, String streamUrl, String group, String epgChannelId, String userAgent, boolean bbCodeEnabled) {
        this.selected = false;
        this.bbCodeEnabled = false;
        this.sortOrder = 0;
        // Default group label until a caller sets groupName.
        this.groupName = "All Channels";
        this.bbCodeEnabled = bbCodeEnabled;
        this.name = name;

        if (this.name != null)
            this.name = this.name.trim();
        else
            this.name = "";

        this.streamUrl = streamUrl;
        this.group = group;
        this.epgChannelId = epgChannelId;
        this.userAgent = userAgent;
        this.selected = false;
        this.searchName = this.name.toLowerCase();

        if(this.bbCodeEnabled) {
            // Converted from the raw constructor argument, not the trimmed copy; toHtml turns null
            // into "".
            this.plainName = BbCodeConverter.toHtml(name);
            this.name = stripBbCode(this.name);

            if (this.name != null)
                this.name = this.name.trim();
        }
    }

    public String getSearchName()
    {
        return this.searchName == null ? "" : this.searchName.toLowerCase();
    }

    /**
     * Pads single digits: id 7 gives "07", id 12 gives "12".
     */
    public String getNumberText() {
        return this.id < 10 ? "0" + Integer.toString(this.id) : Integer.toString(this.id);
    }

    public String getDisplayName() {
        return this.name == null ? "" : this.name;
    }

    /**
     * Drops every character from a '[' up to and including the next ']'. An unclosed '[' drops the
     * rest of the string, and a lone ']' is dropped too. Example: "[b]A[/b]B" gives "AB".
     */
    private static String stripBbCode(String str) {
        StringBuffer buffer = new StringBuffer();
        boolean tagOpen = false;

        for(int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == '[') {
                tagOpen = true;
            } else if (str.charAt(i) == ']') {
                tagOpen = false;
            } else if (!tagOpen) {
                buffer.append(str.charAt(i));
            }
        }

        return buffer.toString();
    }

    /**
     * Looser than equals: it ignores id, selection, logo, group and user agent, so the same stream
     * listed twice under different ids still matches. Each side builds a new StreamSource just to
     * read its url.
     */
    public boolean isSameChannel(Channel other) {
        return other != null && this.getDisplayName().equals(other.getDisplayName()) && Objects.equals(this.getStreamSource().url, other.getStreamSource().url) && Objects.equals(this.epgChannelId, other.epgChannelId);
    }

    @Override
    public boolean equals(Object object)
    {
        boolean isEqual = true;
        if (this == object)
            isEqual = true;
        else if (object == null || getClass() != object.getClass())
            isEqual = false;
        else {
            Channel channel = (Channel) object;
            if (id != channel.id)
                isEqual = false;
            else if (selected != channel.selected)
                isEqual = false;
            else if (name != null ? !name.equals(channel.name) : channel.name != null)
                isEqual = false;
            else if (streamUrl != null ? !streamUrl.equals(channel.streamUrl) : channel.streamUrl != null)
                isEqual = false;
            else if (userAgent != null ? !userAgent.equals(channel.userAgent) : channel.userAgent != null)
                isEqual = false;
            else if (epgChannelId != null ? !epgChannelId.equals(channel.epgChannelId) : channel.epgChannelId != null)
                isEqual = false;
            else if (logoUrl != null ? !logoUrl.equals(channel.logoUrl) : channel.logoUrl != null)
                isEqual = false;
            else if (group != null ? !group.equals(channel.group) : channel.group != null)
                isEqual = false;
            else if (searchName != null ? !searchName.equals(channel.searchName) : channel.searchName != null)
                isEqual = false;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = (name != null ? name.hashCode() : 0);
        result = 31 * result + (streamUrl != null ? streamUrl.hashCode() : 0);
        result = 31 * result + (userAgent != null ? userAgent.hashCode() : 0);
        result = 31 * result + (epgChannelId != null ? epgChannelId.hashCode() : 0);
        result = 31 * result + (logoUrl != null ? logoUrl.hashCode() : 0);
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + (searchName != null ? searchName.hashCode() : 0);
        result = 31 * result + id;
        result = 31 * result + (selected ? 1 : 0);
        return result;
    }

    /**
     * Returns a new object on every call, so changes made to it do not reach this channel's
     * fields.
     */
    public StreamSource getStreamSource() {
        return new StreamSource(streamUrl, userAgent);
    }

    @SuppressWarnings("serial")
    public final class StreamSource implements Serializable {
        String url;
        public String referer;
        public String extension;
        /**
         * Keeps the enclosing channel reachable from a source that is passed around on its own;
         * serializing the source serializes that channel as well.
         */
        public final Channel channel = Channel.this;

        public StreamSource(String streamUrl, String userAgent) {
            this.url = streamUrl;
            // A missing user agent is stored as "", not null.
            this.referer = userAgent == null ? "" : userAgent;
        }

        public Uri getUri()
        {
            // Trims the stored url before parsing; a null url throws here.
            return Uri.parse(this.url.trim());
        }
    }
}
