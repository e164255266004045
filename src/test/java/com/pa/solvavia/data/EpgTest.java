/*
 * Tests guide loading from start to end: each test starts an ActivationServer and a loopback HTTP
 * server that serves a playlist, an XMLTV guide in plain and gzip forms, and a PNG icon. The guide
 * text is built by static helpers from `now` and `base`, which serve() sets, so serve() must run
 * before guide(), programme() or playlist() give usable text. Tests either drive a load through
 * PlaylistTest.loadChannels or EpgRepository.load and poll with PlaylistTest.until, or feed
 * XmlTvParser directly. Parsed programmes land in static maps in XmlTvParser and EpgRepository,
 * which clearGuide empties between loads.
 */
package com.pa.solvavia.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pa.solvavia.PlayerActivity;
import com.pa.solvavia.R;
import com.pa.solvavia.data.reader.epg.model.Program;
import com.solvavia.data.reader.epg.XmlTvParser;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ActivationServer;

/** Guide loading and the parser's rules; EpgGuideTest shows the guide in the player. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /**
     * Programme offsets are given in minutes and multiplied by this to reach milliseconds.
     */
    public static final long MIN = 60000;
    /**
     * The current time truncated to a whole minute by serve(); every generated programme sits
     * relative to it, so "Morning News" (-30 to 30) is on the air at this instant.
     */
    public static long now;
    /**
     * The loopback origin with the port the server was given; static so that the static guide and
     * playlist builders can point icons and streams back at it.
     */
    public static String base;
    /**
     * Read by the server's handler thread while tests may replace entries, as programmeTimes does
     * for /list.m3u, hence a concurrent map.
     */
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    HttpServer server;
    ActivationServer activationServer;

    /**
     * The same instant comes out as different wall-clock digits per zone: 10:00:00 UTC with
     * "+0200" prints as 120000 followed by "+0200". A parser that honours the offset therefore
     * gets back the original millis.
     */
    static String at(long millis, String zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        return f.format(new Date(millis));
    }

    /**
     * Builds a title-less News.One programme whose start and stop each carry their own zone; the
     * parser-rule tests use it.
     */
    static String times(long start, String startZone, long stop, String stopZone) {
        return "<programme channel=\"News.One\" start=\"" + at(start, startZone) + "\" stop=\"" + at(stop, stopZone) + "\"/>";
    }

    /** Start and stop written in different zones. */
    static String programme(String channel, long start, long stop, String title) {
        // Start and stop are written in different zones (+0200 and -0500), so each offset has to
        // be applied on its own. For example, offsets -30 and 30 span from 30 minutes before `now`
        // to 30 minutes after it.
        return "<programme channel=\"" + channel + "\" start=\"" + at(now + start * MIN, "+0200") + "\" stop=\""
                + at(now + stop * MIN, "-0500") + "\"><title>" + title + "</title><desc>About " + title + "</desc>"
                + "<icon src=\"" + base + "/i.png\"/></programme>";
    }

    /** Three guide channels: News.One (tvg-id), film (matched by name "Film Two"), kids (nothing on now). */
    public static String guide() {
        // News.One gets three programmes, which the loading test counts. The kids programmes run 5
        // to 4 hours before `now` and 2 to 3 hours after it, so nothing is on at `now`.
        return "<tv><channel id=\"News.One\"><display-name>News One</display-name></channel>"
                + "<channel id=\"film\"><display-name>Film Two</display-name><icon src=\"" + base + "/f.png\"/></channel>"
                + "<channel id=\"kids\"><display-name>Kids Three</display-name></channel>"
                + programme("News.One", -90, -30, "Early News") + programme("News.One", -30, 30, "Morning News")
                + programme("News.One", 30, 90, "Weather") + programme("film", -60, 60, "Late Film")
                + programme("kids", -300, -240, "Puppets") + programme("kids", 120, 180, "Cartoons") + "</tv>";
    }

    static String playlist() {
        // Film Two has no tvg-id, so its guide must be found by display name. Radio Four has a
        // tvg-id that matches no guide channel.
        return "#EXTM3U\n#EXTINF:-1 tvg-id=\"News.One\" group-title=\"News\",News One\n" + base + "/news\n"
                + "#EXTINF:-1 group-title=\"Films\",Film Two\n" + base + "/film\n"
                + "#EXTINF:-1 tvg-id=\"kids\" group-title=\"Kids\",Kids Three\n" + base + "/kids\n"
                + "#EXTINF:-1 tvg-id=\"radio\" group-title=\"Radio\",Radio Four\n" + base + "/radio\n";
    }

    static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream before toByteArray writes the gzip trailer; reading the buffer
        // inside the block would give truncated data.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(s.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    /** Forgets the guide of an earlier test (the guide lives in static state, as in the app). */
    public static void clearGuide() {
        XmlTvParser.programmesByChannel.clear();
        EpgRepository.getListing().channels.clear();
    }

    /**
     * Serves /list.m3u, the icon /i.png, the guide as plain /guide.xml, as /guide.gz and as /zipped with a gzip
     * Content-Encoding header; other paths answer 404.
     */
    public static HttpServer serve(Map<String, byte[]> bodies) throws Exception {
        // The guide maps, channel offsets, time shift and load listener are static, so they are
        // reset here or an earlier test's values would leak into this one.
        clearGuide();
        EpgRepository.getChannelOffsets().clear();
        EpgRepository.setTimeShift(0);
        EpgRepository.setLoadListener(null);
        // For example, 1700000012345 / 60000 = 28333333, which times 60000 gives 1699999980000.
        now = System.currentTimeMillis() / MIN * MIN;
        // Port 0 lets the system pick a free port, which the next line reads back into `base`.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        bodies.put("/list.m3u", playlist().getBytes("UTF-8"));
        // This must follow the assignment of `base`, because guide() embeds icon URLs built from
        // it.
        bodies.put("/guide.xml", guide().getBytes("UTF-8"));
        bodies.put("/guide.gz", gzip(guide()));
        // Holds the same gzip bytes as /guide.gz; only the Content-Encoding header added below
        // sets it apart. That way one test covers detection by URL and the other by header.
        bodies.put("/zipped", gzip(guide()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 16x9 RGB image written as PNG serves as the programme icon.
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png);
        bodies.put("/i.png", png.toByteArray());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (path.equals("/zipped")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // Unknown paths get 404 with length -1, which tells HttpServer that no body follows;
            // the write below then writes zero bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        return server;
    }

    /** A successful activation response with the loopback playlist and guide (null: no guide). */
    public static String response(String guidePath) {
        // The guide field is left out entirely when guidePath is null, so the activation carries
        // no guide URL.
        return "{\"result\":1,\"playlist\":[\"" + base + "/list.m3u\"],\"userAgents\":[\"EpgTest\"]"
                + (guidePath == null ? "" : ",\"epg_url\":\"" + base + guidePath + "\"") + "}";
    }

    /** Waits for the result EpgRepository keeps while no player listens; leaves it kept. */
    public static int awaitKeptResult() throws Exception {
        // The single-element array lets the polling lambda hand the value out.
        Integer[] failed = new Integer[1];
        PlaylistTest.until(() -> (failed[0] = (Integer) EpgRepository.getResult("epgResultFailedTasks")) != null);
        // Stored back so the result stays kept for a player that starts later; the loading test
        // then sees it gone once the player has shown it.
        EpgRepository.storeValue("epgResultFailedTasks", failed[0]);
        return failed[0];
    }

    @Before
    public void setUp() throws Exception {
        activationServer = ActivationServer.start();
        // Run after the activation server starts; serve() also resets the static guide state.
        server = serve(bodies);
    }

    @After
    public void tearDown() {
        server.stop(0);
        activationServer.stop();
    }

    static XmlTvParser.ParseResult parse(String xml) throws Exception {
        // No second source is passed; only the XML stream is parsed.
        return XmlTvParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
    }

    void reload(PlayerActivity player, String path, String toast) throws Exception {
        // Cleared first so that the listing checked afterwards comes only from this load.
        clearGuide();
        int toasts = ShadowToast.shownToastCount();
        EpgRepository.load(new URL[]{new URL(base + path)}, player);
        // The toast count is compared with the count from before the load, so an older toast with
        // the same text cannot satisfy the wait.
        PlaylistTest.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // The activation's guide (gzip by ".gz" URL) loaded before the player exists is kept and
    // shown when it starts; later loads (gzip by header) report progress and their outcome to it.
    @Test
    public void guideLoadsAndReachesThePlayer() throws Exception {
        Intent intent = PlaylistTest.loadChannels(response("/guide.gz"));
        // Zero failed tasks means the single gzip guide URL loaded.
        assertEquals(0, awaitKeptResult());
        assertEquals(3, EpgRepository.getListing().getProgrammes("News.One").size());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Three channels match: News.One by tvg-id, film by the name "Film Two", and kids; radio
        // has no guide channel.
        assertTrue(ShadowToast.showedToast("TV Guide updated successfully (3) channels loaded"));
        assertNull(EpgRepository.getResult("epgResultFailedTasks"));

        reload(player, "/zipped", "TV Guide updated successfully (3) channels loaded");
        // The loading message keeps its last progress text after the load ends.
        assertEquals("Scanning TV Guide (3)... ", ((TextView) player.findViewById(R.id.tvGuideLoadingMessage)).getText().toString());
        assertEquals("Late Film", EpgRepository.getListing().getProgrammes("film").get(0).getTitle());
        // The server answers 404 for this path, and the load reports failure.
        reload(player, "/missing.xml", "Failed Reading TV Guide");
    }

    // Parsing and the time rules: zone offsets, reversed times swapped, zero length given a second;
    // the settings' shift and the channel's playlist tvg-shift move the times.
    @Test
    public void programmeTimes() throws Exception {
        // A fixed instant keeps the expected values exact.
        long t = 1700000000000L;
        // The first programme is a normal one-minute slot. The second has start after stop (t+MIN,
        // t) and must come back swapped. The third has start equal to stop and must be given a
        // one-second length.
        parse("<tv>" + times(t, "+0200", t + MIN, "-0530") + times(t + MIN, "+0100", t, "+0000")
                + times(t, "+0000", t, "+0300") + "</tv>");
        List<Program> list = EpgRepository.getListing().getProgrammes("News.One");
        assertEquals(t, list.get(0).getStartTimeMillis());
        assertEquals(t + MIN, list.get(0).getEndTimeMillis());
        assertEquals(t, list.get(1).getStartTimeMillis());
        assertEquals(t + MIN, list.get(1).getEndTimeMillis());
        assertEquals(t + 1000, list.get(2).getEndTimeMillis());

        // With the playlist's tvg-shift of -0.5 below, the asserted 90 minutes match a setting of
        // 2 hours plus -0.5 hours.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(RuntimeEnvironment.getApplication().getString(R.string.pref_epgTimeShift), 2).commit();
        bodies.put("/list.m3u", ("#EXTM3U\n#EXTINF:-1 tvg-id=\"News.One\" tvg-shift=\"-0.5\",News One\n" + base + "/1").getBytes("UTF-8"));
        // Loading channels applies the shifts to the programmes already parsed, so the same `list`
        // objects move.
        Robolectric.buildActivity(PlayerActivity.class, PlaylistTest.loadChannels(response(null))).setup();
        assertEquals(t + 90 * MIN, list.get(0).getStartTimeMillis());
        assertEquals(t + 91 * MIN, list.get(0).getEndDateTime().getMillis());
    }

    // Missing fields: no title reads as "", a programme without stop or a channel without a
    // display name stops the parse, a time without its zone or broken XML fails it.
    @Test
    public void missingFields() throws Exception {
        parse("<tv>" + times(now, "+0000", now + MIN, "+0000") + "</tv>");
        // The lower-case lookup finds News.One, so channel ids are matched without regard to case.
        assertEquals("", EpgRepository.getListing().getProgrammes("news.one").get(0).getTitle());
        // A programme without stop is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parse("<tv><programme channel=\"b\" start=\"" + at(now, "+0000") + "\"/></tv>"));
        assertThrows(IllegalArgumentException.class, () -> parse("<tv><channel id=\"c\"></channel></tv>"));
        // Times without a zone fail as XmlTvParseException, as does unclosed XML.
        assertThrows(XmlTvParser.XmlTvParseException.class, () -> parse("<tv><programme channel=\"b\" start=\"20240101120000\" stop=\"20240101130000\"/></tv>"));
        assertThrows(XmlTvParser.XmlTvParseException.class, () -> parse("<tv><programme"));
    }
}
