/*
 * Parses an XMLTV document with an Android pull parser into channels and per-channel programme
 * lists, and exposes them through EpgData lookups. Parsing accumulates into process-wide static
 * state. Channels are appended to the cachedData list and programmes are grouped in
 * programmesByChannel; nothing here clears either, so successive parse calls add to what earlier
 * ones stored. parseXmlTv walks the elements and hands each channel and programme to a helper that
 * consumes events up to its own closing tag, with parseIcon used by both for nested icons. A
 * missing required field throws IllegalArgumentException, which is not wrapped and ends the whole
 * parse.
 */
package com.solvavia.data.reader.epg;

import android.text.TextUtils;
import android.util.Xml;

import com.pa.solvavia.data.reader.epg.model.Program;
import com.pa.solvavia.data.reader.epg.model.TvGuideChannel;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlTvParser {

    public static ConcurrentHashMap<String, List<Program>> programmesByChannel = new ConcurrentHashMap<>();
    private static ParseResult cachedData = new ParseResult(new ArrayList<TvGuideChannel>(), new ArrayList<Program>());
    /**
     * Expects fourteen digits from year down to seconds, then a space and a numeric zone offset
     * such as +0000; one instance is shared by every parse.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);

    public static ParseResult parse(InputStream inputStream, ProgressListener progressListener) throws XmlTvParseException {
        XmlPullParser parser = Xml.newPullParser();
        return parseXmlTv(inputStream, parser, progressListener);
    }

    /**
     * Wraps the accumulated cached lists; the EpgData also takes the current programmesByChannel
     * map.
     */
    public static EpgData currentData() {
        return new EpgData(cachedData.channels, cachedData.programmes);
    }

    public static EpgData toEpgData(ParseResult result) {
        return new EpgData(result.channels, result.programmes);
    }

    private static ParseResult parseXmlTv(InputStream inputStream, XmlPullParser parser, ProgressListener progressListener) throws XmlTvParseException {
        String startTagName;
        try {
            // A null encoding lets the pull parser detect it from the document.
            parser.setInput(inputStream, null);

            // The first event after the document start must be a tv element; anything else, for
            // example an rss root, is rejected.
            if (parser.next() != XmlPullParser.START_TAG || !"tv".equals(parser.getName())) {
                throw new XmlTvParseException("Input stream does not contain an XMLTV description");
            }

            if (cachedData == null) {
                cachedData = new ParseResult(new ArrayList<TvGuideChannel>(), new ArrayList<Program>());
            }

            List<TvGuideChannel> channels = cachedData.channels;
            List<Program> programmes = cachedData.programmes;

            // parseChannel and parseProgramme leave the parser on their element's end tag, so the
            // loop resumes just after each element; tags of other elements are passed over.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    startTagName = parser.getName();
                    if ("channel".equalsIgnoreCase(startTagName)) {
                        if (progressListener != null) {
                            // Fires before the channel is read, so a channel that then fails
                            // validation has still been counted.
                            progressListener.onProgress();
                        }
                        channels.add(parseChannel(parser));
                    }
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    startTagName = parser.getName();
                    if ("programme".equalsIgnoreCase(startTagName)) {
                        Program programme = parseProgramme(parser);
                        if (programmesByChannel == null) {
                            programmesByChannel = new ConcurrentHashMap<>(10000);
                        } else {
                            // Programmes are grouped by normalized id, the form getProgrammes
                            // looks up.
                            List<Program> list = programmesByChannel.get(programme.getNormalizedChannelId());
                            // A list is created the first time a channel id is seen, and later
                            // programmes append in document order, the order getCurrentProgramme
                            // scans.
                            if (list != null) {
                                list.add(programme);
                            } else {
                                programmesByChannel.put(programme.getNormalizedChannelId(), new ArrayList<Program>());
                                programmesByChannel.get(programme.getNormalizedChannelId()).add(programme);
                            }
                        }

                    }
                }
            }

            // Wraps the same cached lists rather than copies, so its channels grow with later
            // parses.
            return new ParseResult(channels, programmes);

        } catch (XmlPullParserException | IOException | ParseException e) {
            // Only the message is kept; the original exception and its type are dropped.
            throw new XmlTvParseException(e.getMessage());
        }
    }

    private static TvGuideChannel parseChannel(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String channelId = null;
        // When several id attributes appear, the last one wins.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if ("id".equalsIgnoreCase(attributeName)) {
                channelId = attributeValue;
            }
        }

        String displayName = null;
        Icon icon = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                // Only the first display-name and the first icon are kept; later ones are read
                // past.
                if ("display-name".equalsIgnoreCase(tagName) && displayName == null) {
                    displayName = parser.nextText();
                } else if ("icon".equalsIgnoreCase(tagName)) {
                    if (icon == null) {
                        icon = parseIcon(parser);
                    }
                }
            } else if ("channel".equalsIgnoreCase(parser.getName())
                    && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        // Throws IllegalArgumentException, which parseXmlTv does not catch, so one incomplete
        // channel aborts the whole document.
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(displayName)) {
            throw new IllegalArgumentException("id and display-name can not be null.");
        }

        TvGuideChannel.ChannelHolder channel = new TvGuideChannel.ChannelHolder();

        TvGuideChannel.setDisplayName(channel.channel, displayName);

            // The display number is cleared, and the XMLTV id is stored as the original network id
            // that findChannelId later returns.
            TvGuideChannel.clearDisplayNumber(channel.channel);

        TvGuideChannel.setOriginalNetworkId(channel.channel, channelId);

        if (icon != null) {

                TvGuideChannel.setChannelLogo(channel.channel, icon.src);

        }
        TvGuideChannel rs = new TvGuideChannel();
        TvGuideChannel.copyFrom(rs, channel.channel);

        return rs;
    }

    private static Program parseProgramme(XmlPullParser parser)
            throws IOException, ParseException, XmlPullParserException {
        Long startTime = null;
        Long endTime = null;
        String channelId = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if ("channel".equalsIgnoreCase(attributeName)) {
                channelId = attributeValue;
            } else if ("start".equalsIgnoreCase(attributeName)) {
                // A start or stop value outside dateFormat's pattern throws ParseException, which
                // parseXmlTv wraps as XmlTvParseException.
                startTime = dateFormat.parse(attributeValue).getTime();
            } else if ("stop".equalsIgnoreCase(attributeName)) {
                endTime = dateFormat.parse(attributeValue).getTime();
            }
        }

        String title = null;
        String description = null;
        Icon icon = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String tagName = parser.getName();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("title".equalsIgnoreCase(parser.getName())) {
                    // Unlike in parseChannel, a repeated title, desc or icon replaces the earlier
                    // one.
                    title = parser.nextText();
                } else if ("desc".equalsIgnoreCase(tagName)) {
                    description = parser.nextText();
                } else if ("icon".equalsIgnoreCase(tagName)) {
                    icon = parseIcon(parser);
                }
            } else if ("programme".equalsIgnoreCase(tagName)
                    && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        // Title and description may stay null; only channel, start and stop are required.
        if (TextUtils.isEmpty(channelId) || startTime == null || endTime == null) {
            throw new IllegalArgumentException("channel, start, and end can not be null.");
        }

        String iconUri = icon != null ? icon.src : null;
        Program.ProgramHolder program = new Program.ProgramHolder();
        Program.setChannelId(program.program, channelId);
        Program.setTitle(program.program, title);
        Program.setDescription(program.program, description);

        Program.setStartTimeUtcMillis(program.program, startTime);

        Program.setEndTimeUtcMillis(program.program, endTime);

        Program.setThumbnailUri(program.program, iconUri);

        // Swap reversed times and give zero-length programmes one second
        if (program.program.startTimeUtcMillis >= program.program.endTimeUtcMillis) {
            long tmp = program.program.startTimeUtcMillis;
            if (tmp > program.program.endTimeUtcMillis) {
                program.program.startTimeUtcMillis = program.program.endTimeUtcMillis;
                program.program.endTimeUtcMillis = tmp;
            } else if (tmp == program.program.endTimeUtcMillis) {
                program.program.endTimeUtcMillis = tmp + 1000;
            }
        }

        Program rs = new Program();
        Program.copyFrom(rs, program.program);

        return rs;
    }

    private static Icon parseIcon(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String src = null;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if ("src".equalsIgnoreCase(attributeName)) {
                src = attributeValue;
            }
        }

        // Consumes everything up to the closing icon tag so the caller resumes after the element.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if ("icon".equalsIgnoreCase(parser.getName())
                    && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }
        // Raised after the element is consumed; like the other validation errors, it escapes
        // parseXmlTv unwrapped.
        if (TextUtils.isEmpty(src)) {
            throw new IllegalArgumentException("Icon src cannot be null.");
        }

        return new Icon(src);
    }

    public interface ProgressListener {

        void onProgress();

    }

    public static class XmlTvParseException extends Exception {

        public XmlTvParseException(String message) {
            super(message);
        }

    }

    /**
     * Pairs a channel list with a flat programme list; parseXmlTv fills it with the shared cached
     * lists.
     */
    public static final class ParseResult {

        List<TvGuideChannel> channels;
        List<Program> programmes;

        public ParseResult(List<TvGuideChannel> channels, List<Program> programmes) {
            this.channels = channels;
            this.programmes = programmes;
        }
    }

    public static final class EpgData {

        private ConcurrentHashMap<String, List<Program>> cache;
        private ConcurrentHashMap<String, String> icons;
        public List<TvGuideChannel> channels;
        private List<Program> programmes;

        /**
         * When programmesByChannel exists, cache is that live shared map, so programmes parsed
         * after construction are visible through getProgrammes.
         */
        private EpgData(List<TvGuideChannel> channels,
                        List<Program> programmes) {
            if (programmesByChannel != null) {
                this.cache = programmesByChannel;
                this.icons = new ConcurrentHashMap<>();
                this.channels = channels;
                this.programmes = programmes;
            } else {
                this.cache = new ConcurrentHashMap<>();
            }
        }

        /**
         * Returns the stored icon uri for a name, or "" when none is stored.
         */
        public final String getIcon(String name) {
            String uri = icons.get(name);
            if (uri == null) {
                uri = "";
            }
            return uri;
        }

        /**
         * Scans the channel's programmes in stored order and returns the first whose span, start
         * inclusive and end exclusive, contains the current time. For example, a programme from
         * 1000 to 2000 is current at 1999 but not at 2000. Returns null for an unknown channel or
         * when nothing is airing.
         */
        public final Program getCurrentProgramme(String channelId) {
            Program rs = null;
            long millis = System.currentTimeMillis();
            List<Program> programmes = getProgrammes(channelId);
            if (programmes != null) {
                for (Program programme : programmes) {
                    if (programme.getStartTimeMillis() <= millis && programme.getEndTimeMillis() > millis) {
                        return programme;
                    }
                }
                return null;
            } else {
                return rs;
            }
        }

        public final List<Program> getProgrammes(String channelId) {
            // The id is lowercased before lookup, so keys must be stored in lower case to be
            // found; an unknown id gives null.
            return cache.get(channelId.toLowerCase());
        }

        /**
         * The id of the guide channel whose display name matches, ignoring case; "" when none does.
         */
        public final String findChannelId(String name) {
            for (TvGuideChannel channel : channels) {
                // When display names repeat, the first matching channel wins.
                if (channel.getDisplayName().equalsIgnoreCase(name)) {
                    return channel.getOriginalNetworkId();
                }
            }
            return "";
        }

    }

    /**
     * Carries only the src attribute, which parseIcon requires to be non-empty.
     */
    private static final class Icon {

        public final String src;

        private Icon(String src) {
            this.src = src;
        }
    }
}
