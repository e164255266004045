/*
 * Holds the descriptive fields of one guide channel. Only the display name and original network id
 * have getters. The other fields are written through the static setters or copyFrom, and are read
 * back only by toString.
 */
package com.pa.solvavia.data.reader.epg.model;

import java.io.Serializable;

/**
 * Represents a TV channel in a tv guide.
 */
public final class TvGuideChannel implements Serializable
{
    private String packageName;
    private String inputId;
    private String type;
    private String displayNumber;
    private String displayName;
    private String description;
    private String originalNetworkId;
    private String channelLogo;

    public TvGuideChannel()
    {
    }

    public final String getDisplayName()
    {
        return displayName;
    }

    public final String getOriginalNetworkId()
    {
        return originalNetworkId;
    }

    /**
     * Copies all eight fields by reference. Copying an instance onto itself is skipped.
     */
    public static void copyFrom(final TvGuideChannel dst, final TvGuideChannel src)
    {
        if (dst != src)
        {
            dst.packageName = src.packageName;
            dst.inputId = src.inputId;
            dst.type = src.type;
            dst.displayNumber = src.displayNumber;
            dst.displayName = src.displayName;
            dst.description = src.description;
            dst.originalNetworkId = src.originalNetworkId;
            dst.channelLogo = src.channelLogo;
        }
    }

    /**
     * Always returns null, matching the other static setters, which return the value they store.
     */
    public static String clearDisplayNumber(TvGuideChannel dst)
    {
        dst.displayNumber = null;
        return null;
    }

    /**
     * Stores val in dst and returns it unchanged, so the call can be used as an expression.
     */
    public static String setDisplayName(TvGuideChannel dst, String val)
    {
        dst.displayName = val;
        return val;
    }

    public static String setOriginalNetworkId(TvGuideChannel dst, String val)
    {
        dst.originalNetworkId = val;
        return val;
    }

    public static String setChannelLogo(TvGuideChannel dst, String val)
    {
        dst.channelLogo = val;
        return val;
    }

    @Override
    public final String toString()
    {
        return "TvGuideChannel{"
            + ", packageName=" + packageName
            + ", inputId=" + inputId
            + ", originalNetworkId=" + originalNetworkId
            + ", type=" + type
            + ", displayNumber=" + displayNumber
            + ", displayName=" + displayName
            + ", description=" + description
            + ", channelLogo=" + channelLogo
            + ", videoFormat=}";
    }

    /**
     * Keeps one newly created channel in a final field, so the holder's reference never changes.
     */
    public static final class ChannelHolder
    {
        public final TvGuideChannel channel;

        public ChannelHolder()
        {
            this.channel = new TvGuideChannel();
        }
    }
}
