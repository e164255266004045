/*
 * Streams an M3U playlist line by line from an okio source and reports one RawChannel for each
 * stream URL to the callback. An #EXTINF line starts a pending entry, and an optional #EXTVLCOPT
 * user-agent line fills it in. The next line that is not a comment supplies the URL, gives the
 * entry its index and emits it. The pending entry is then dropped, so a URL without its own
 * #EXTINF is skipped. Read errors are rethrown as IllegalStateException.
 */
package com.pa.solvavia.data.reader.playlist;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSource;

/**
 * Reads an M3U playlist (#EXTM3U, #EXTINF entries) and hands each entry to the callback; text
 * before the #EXTM3U header means the body is not a playlist and throws.
 */
public final class PlaylistParser {
    /**
     * All per-parse state lives in locals of parse, so this one shared instance can be reused for
     * any number of playlists.
     */
    private static final PlaylistParser INSTANCE = new PlaylistParser();
    /**
     * Captures key="value" pairs: the key is word characters and hyphens, and the value is any
     * text without a double quote, possibly empty.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    public static PlaylistParser getInstance() {
        return INSTANCE;
    }

    public final void parse(BufferedSource source, ChannelCallback callback) {
        try {
            boolean header = false;
            int index = 0;
            RawChannel entry = null;
            String line;
            while ((line = source.readUtf8Line()) != null) {
                // Removes byte order marks anywhere in the line and trims whitespace, so a first
                // line with a BOM still matches #EXTM3U.
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                // The first non-blank line decides: anything but the header throws
                // IllegalArgumentException, which passes through the IOException catch to the
                // caller.
                if (!header) {
                    if (!line.startsWith("#EXTM3U")) {
                        throw new IllegalArgumentException("Not an M3U playlist");
                    }
                    header = true;
                } else if (line.startsWith("#EXTINF:")) {
                    entry = readInfo(line);
                } else if (line.startsWith("#EXTVLCOPT:http-user-agent=") && entry != null) {
                    // 27 is the length of "#EXTVLCOPT:http-user-agent=", so the rest of the line
                    // is the agent; it replaces any user-agent attribute already read from
                    // #EXTINF.
                    entry.userAgent = line.substring(27).trim();
                } else if (!line.startsWith("#") && entry != null) {
                    entry.url = line;
                    // Only emitted channels are counted, starting at 0, so skipped lines leave no
                    // gaps in the numbering.
                    entry.index = index++;
                    callback.onChannel(entry);
                    entry = null;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name is what follows the first comma outside quoted attribute values.
     */
    private static RawChannel readInfo(String line) {
        RawChannel entry = new RawChannel();
        entry.tvgId = ""; // the EPG lookups take a missing id as ""
        boolean quoted = false;
        int comma = -1;
        // Stops at the first comma outside quotes: in #EXTINF:-1 group-title="A,B",Chan 1 the
        // comma inside "A,B" is skipped and the name becomes "Chan 1".
        for (int i = 0; i < line.length() && comma < 0; i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                comma = i;
            }
        }
        entry.name = comma < 0 ? "" : line.substring(comma + 1).trim();
        // Attributes are searched only before that comma, so key="value" text inside a name is not
        // taken as an attribute; with no comma the whole line is searched and the name stays "".
        Matcher matcher = ATTRIBUTE.matcher(comma < 0 ? line : line.substring(0, comma));
        while (matcher.find()) {
            String value = matcher.group(2).trim();
            // Keys are compared in lower case, so TVG-ID also matches; unknown keys are ignored,
            // and a repeated key keeps its last value.
            switch (matcher.group(1).toLowerCase()) {
                case "tvg-id":
                    entry.tvgId = value;
                    break;
                case "tvg-logo":
                    entry.logo = value;
                    break;
                case "group-title":
                    entry.group = value;
                    break;
                case "catchup":
                    entry.catchup = value;
                    break;
                case "tvg-shift":
                    entry.tvgShift = value;
                    break;
                case "user-agent":
                    entry.userAgent = value;
                    break;
                default:
                    break;
            }
        }
        return entry;
    }
}
