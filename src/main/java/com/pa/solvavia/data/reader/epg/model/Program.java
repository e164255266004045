/*
 * Holds one guide programme as UTC start and end milliseconds plus channel, title and text fields,
 * and turns those times into values for display. The display times add a per-channel offset and a
 * global shift, both read from EpgRepository on every call, so a change to either shows up at once
 * without touching stored data. The static setters write one field and return the value, and
 * copyFrom copies the stored fields between instances. Equality and hashing use the stored fields
 * except id, while ordering uses only the raw UTC start.
 */
package com.pa.solvavia.data.reader.epg.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.TimeZone;

import com.pa.solvavia.data.EpgRepository;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * EPG programme entry. Times are kept as UTC epoch milliseconds; formatters and DateTime caches are
 * transient, so after deserialization they are null until rebuilt.
 */
public final class Program implements Serializable, Comparable
{
    /**
     * Stored exactly as given; offset lookups use the lowercased form from getNormalizedChannelId
     * instead.
     */
    private String channelId;
    private String title;
    private String episodeTitle;
    public String description;
    public String thumbnailUri;
    public transient DateTimeFormatter timeFormatter;
    public transient DateTimeFormatter dateTimeFormatter;
    /**
     * Overwritten by getStartDateTime on each call, so it only holds the last value that method
     * computed; endTime works the same way.
     */
    private transient DateTime startTime;
    private transient DateTime endTime;
    /**
     * The -1 defaults mark a programme whose id or times have not been set yet.
     */
    private long id = -1L;
    public long startTimeUtcMillis = -1L;
    public long endTimeUtcMillis = -1L;

    /**
     * The formatters are built here, once per instance.
     */
    public Program()
    {
        timeFormatter = DateTimeFormat.forPattern("h:mm a");
        dateTimeFormatter = DateTimeFormat.forPattern("EEE dd/MM  h:mm a");
    }

    /**
     * Each static setter stores val in dst and returns the same value, so a call can sit inside a
     * larger expression.
     */
    public static long setStartTimeUtcMillis(Program dst, long val)
    {
        dst.startTimeUtcMillis = val;
        return val;
    }

    public static String setChannelId(Program dst, String val)
    {
        dst.channelId = val;
        return val;
    }

    /**
     * Copies the stored data only: the formatters and cached DateTimes in dst stay as they were.
     * Copying an instance onto itself does nothing.
     */
    public static void copyFrom(final Program dst, final Program src)
    {
        if (dst != src)
        {
            dst.id = src.id;
            dst.channelId = src.channelId;
            dst.title = src.title;
            dst.episodeTitle = src.episodeTitle;
            dst.startTimeUtcMillis = src.startTimeUtcMillis;
            dst.endTimeUtcMillis = src.endTimeUtcMillis;
            dst.description = src.description;
            dst.thumbnailUri = src.thumbnailUri;
        }
    }

    public static long setEndTimeUtcMillis(Program dst, long val)
    {
        dst.endTimeUtcMillis = val;
        return val;
    }

    public static String setDescription(Program dst, String val)
    {
        dst.description = val;
        return val;
    }

    public static String setThumbnailUri(Program dst, String val)
    {
        dst.thumbnailUri = val;
        return val;
    }

    public static String setTitle(Program dst, String val)
    {
        dst.title = val;
        return val;
    }

    public final String getNormalizedChannelId()
    {
        // Maps null to an empty string, so the offset lookup always gets a non-null key.
        // Lowercasing uses the default locale.
        return channelId == null ? "" : channelId.toLowerCase();
    }

    public final String getTitle()
    {
        return title == null ? "" : title;
    }

    /**
     * UTC start plus the per-channel offset plus the local offset, all in milliseconds.
     */
    public final long getStartTimeMillis()
    {
        // For example, a UTC start of 1,000,000 with a channel offset of 3,600,000 and a shift of
        // -600,000 gives 4,000,000.
        return startTimeUtcMillis + EpgRepository.ChannelOffsets.getOffsetMillis(getNormalizedChannelId()) + EpgRepository.getTimeShift();
    }

    public final long getEndTimeMillis()
    {
        return endTimeUtcMillis + EpgRepository.ChannelOffsets.getOffsetMillis(getNormalizedChannelId()) + EpgRepository.getTimeShift();
    }

    private static DateTime toDefaultZone(DateTime dateTime)
    {
        // Keeps the same instant but expresses it in the JVM default zone, so fields such as the
        // hour read as local time.
        return new DateTime(dateTime, DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }

    /**
     * If start equals end, totalLength is 0 and the float division gives NaN or infinity before
     * rounding.
     */
    public final int getProgressPercent()
    {
        long totalLength = getEndTimeMillis() - getStartTimeMillis();
        // The current real time is measured against the shifted start. For example, start 0, end
        // 60,000 and now 15,000 give 15,000 * 100 / 60,000 = 25. Before the start the result is
        // below 0, and after the end it is above 100.
        float elapsed = (float) (new DateTime(DateTimeZone.UTC).getMillis() - getStartTimeMillis());
        return Math.round(elapsed * 100 / totalLength);
    }

    public final DateTime getStartDateTime()
    {
        // The shifted millis are read as an instant at zero offset and then moved to the default
        // zone.
        startTime = toDefaultZone(new DateTime(getStartTimeMillis(), DateTimeZone.forOffsetHours(0)));
        return startTime;
    }

    public final DateTime getEndDateTime()
    {
        endTime = toDefaultZone(new DateTime(getEndTimeMillis(), DateTimeZone.forOffsetHours(0)));
        return endTime;
    }

    @Override
    public final int compareTo(Object o)
    {
        Program another = (Program) o;
        // Compares only the raw UTC start, with no channel offset or shift. An argument that is
        // not a Program throws ClassCastException.
        return Long.compare(startTimeUtcMillis, another.startTimeUtcMillis);
    }

    @Override
    public final int hashCode()
    {
        // id is left out here and in equals, so two copies that differ only in id are equal and
        // hash alike.
        return Objects.hash(channelId, startTimeUtcMillis, endTimeUtcMillis, title, episodeTitle, description, thumbnailUri);
    }

    @Override
    public final boolean equals(Object object)
    {
        if (object instanceof Program)
        {
            Program other = (Program) object;
            return Objects.equals(channelId, other.channelId)
                && Objects.equals(startTimeUtcMillis, other.startTimeUtcMillis)
                && Objects.equals(endTimeUtcMillis, other.endTimeUtcMillis)
                && Objects.equals(title, other.title)
                && Objects.equals(episodeTitle, other.episodeTitle)
                && Objects.equals(description, other.description)
                && Objects.equals(thumbnailUri, other.thumbnailUri);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final String toString()
    {
        return "Program{"
            + "id=" + id
            + ", channelId=" + channelId
            + ", title=" + title
            + ", episodeTitle=" + episodeTitle
            + ", startTimeUtcMillis=" + startTimeUtcMillis
            + ", endTimeUtcMillis=" + endTimeUtcMillis
            + ", thumbnailUri=" + thumbnailUri
            + '}';
    }

    /**
     * Wraps a newly created Program in a final field, so the holder always refers to the same
     * instance while its contents are filled in.
     */
    public static final class ProgramHolder
    {
        public final Program program;

        public ProgramHolder()
        {
            this.program = new Program();
        }
    }
}
