package com.pa.solvavia.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pa.solvavia.PlayerActivity;
import com.pa.solvavia.R;
import com.pa.solvavia.data.reader.epg.model.Program;
import com.solvavia.data.reader.epg.XmlTvParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    static final long NOW = System.currentTimeMillis() / 60000 * 60000, MIN = 60000;
    HttpServer server;

    static String at(long millis, String zone) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        return f.format(new Date(millis));
    }

    static String programme(String channel, long start, long stop, String title) {
        return "<programme channel=\"" + channel + "\" start=\"" + at(start, "+0200") + "\" stop=\"" + at(stop, "-0500")
                + "\"><title>" + title + "</title><desc>About " + title + "</desc><icon src=\"http://127.0.0.1/i.png\"/></programme>";
    }

    static final String GUIDE = "<tv><channel id=\"News.One\"><display-name>News One</display-name></channel>"
            + "<channel id=\"film\"><display-name>Film Two</display-name><icon src=\"http://127.0.0.1/f.png\"/></channel>"
            + programme("News.One", NOW - 30 * MIN, NOW + 30 * MIN, "Morning News")
            + programme("News.One", NOW + 30 * MIN, NOW + 90 * MIN, "Weather")
            + programme("film", NOW + 60 * MIN, NOW + 180 * MIN, "Late Film") + "</tv>";

    static XmlTvParser.ParseResult parse(String xml) throws Exception {
        return XmlTvParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
    }

    static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(s.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        XmlTvParser.programmesByChannel.clear();
        EpgRepository.getListing().channels.clear();
        EpgRepository.getDurations().clear();
        EpgRepository.setTimeShift(0);
        EpgRepository.setLoadListener(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".xml") ? GUIDE.getBytes("UTF-8") : gzip(GUIDE);
            if (path.endsWith("/zipped")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ActivationManager.activation = new Gson().fromJson("{\"epg_url\":\"" + url("/guide.xml")
                + "\",\"userAgents\":[\"EpgTest\"]}", ServerConfig.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** Loads with no listener and waits for the result kept for the player. */
    static Integer loadAndKeep(URL url) throws Exception {
        EpgRepository.load(new URL[]{url}, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Integer failed = (Integer) EpgRepository.getResult("epgResultFailedTasks");
            if (failed != null) {
                EpgRepository.storeValue("epgResultFailedTasks", failed);
                return failed;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("guide not loaded");
    }

    static ServerConfig withChannels(Channel... channels) {
        ServerConfig config = ActivationManager.activation;
        config.channelGroups = new LinkedHashMap<>();
        ArrayList<Channel> all = new ArrayList<>();
        for (Channel channel : channels) {
            all.add(channel);
        }
        config.channelGroups.put("All Channels", all);
        return config;
    }

    // Job 1: a gzip guide (".gz" URL) loaded before the player exists is kept and shown when it
    // starts; a later load reports its progress and toast to the running player.
    @Test
    public void guideLoadsAndReachesThePlayer() throws Exception {
        assertEquals(Integer.valueOf(0), loadAndKeep(url("/guide.gz")));
        assertTrue(EpgRepository.isEpgAvailable());
        assertEquals(2, EpgRepository.getListing().getProgrammes("News.One").size());
        withChannels(new Channel("News One", "http://127.0.0.1/1", "News.One", "", "", false));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("TV Guide updated successfully (2) channels loaded", ShadowToast.getTextOfLatestToast());

        XmlTvParser.programmesByChannel.clear();
        EpgRepository.getListing().channels.clear();
        server.removeContext("/");
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        int toasts = ShadowToast.shownToastCount();
        EpgRepository.load(new URL[]{url("/guide.xml")}, player);
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Failed Reading TV Guide", ShadowToast.getTextOfLatestToast());
    }

    // Gzip told by the Content-Encoding header rather than the URL; progress counts the channels.
    @Test
    public void gzipHeaderGuideReportsProgress() throws Exception {
        final List<Integer> progress = new ArrayList<>();
        final int[] failed = {-1};
        EpgRepository.setLoadListener(new EpgRepository.LoadListener() {
            @Override
            public void onProgress(int count) {
                progress.add(count);
            }

            @Override
            public void onCompleted(int failedTasks) {
                failed[0] = failedTasks;
            }
        });
        EpgRepository.load(new URL[]{url("/zipped")}, RuntimeEnvironment.getApplication());
        for (int i = 0; i < 500 && failed[0] == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, failed[0]);
        assertEquals(2, (int) progress.get(progress.size() - 1));
        assertEquals("Late Film", EpgRepository.getListing().getProgrammes("film").get(0).getTitle());
    }

    // Job 2 and the parser's time rules: zone offsets, reversed times swapped, zero length given a
    // second, and the settings' and channel's shifts moving the shown times.
    @Test
    public void programmeTimes() throws Exception {
        long t = 1700000000000L;
        parse("<tv><programme channel=\"a\" start=\"" + at(t, "+0200") + "\" stop=\"" + at(t + MIN, "-0530") + "\"/>"
                + "<programme channel=\"a\" start=\"" + at(t + MIN, "+0100") + "\" stop=\"" + at(t, "+0000") + "\"/>"
                + "<programme channel=\"a\" start=\"" + at(t, "+0000") + "\" stop=\"" + at(t, "+0300") + "\"/></tv>");
        List<Program> list = EpgRepository.getListing().getProgrammes("a");
        assertEquals(t, list.get(0).getStartTimeMillis());
        assertEquals(t + MIN, list.get(0).getEndTimeMillis());
        assertEquals(t, list.get(1).getStartTimeMillis());
        assertEquals(t + MIN, list.get(1).getEndTimeMillis());
        assertEquals(t + 1000, list.get(2).getEndTimeMillis());

        EpgRepository.setTimeShift(60 * MIN);
        EpgRepository.getDurations().put("a", 30 * MIN);
        assertEquals(t + 90 * MIN, list.get(0).getStartTimeMillis());
        assertEquals(t + 91 * MIN, list.get(0).getEndDateTime().getMillis());
    }

    // Missing fields: a programme without a title reads as "", one without stop or a channel
    // without a display name aborts the parse, a time without its zone fails it.
    @Test
    public void missingFields() throws Exception {
        parse("<tv><programme channel=\"b\" start=\"" + at(NOW, "+0000") + "\" stop=\"" + at(NOW + MIN, "+0000") + "\"/></tv>");
        assertEquals("", EpgRepository.getListing().getProgrammes("b").get(0).getTitle());
        try {
            parse("<tv><programme channel=\"b\" start=\"" + at(NOW, "+0000") + "\"/></tv>");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            parse("<tv><channel id=\"c\"></channel></tv>");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertNull(parse("<tv><programme channel=\"b\" start=\"20240101120000\" stop=\"20240101130000\"/></tv>"));
    }
}
