package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.pa.solvavia.data.PlaylistTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    HttpServer server;
    ActivationServer activationServer;
    final List<String> hits = new CopyOnWriteArrayList<>();
    /** path -> HTTP status to answer instead of the stream */
    final Map<String, Integer> status = new ConcurrentHashMap<>();
    ActivityController<PlayerActivity> controller;
    PlayerActivity p;

    /** A WebM file with one VP8 video and one MP3 audio track and an empty cluster. */
    static byte[] webm(boolean pcm) {
        byte[] audio = pcm ? cat(el(0x86, "A_PCM/INT/LIT".getBytes()), el(0xE1, el(0x6264, num(16)), el(0xB5, num(Double.doubleToLongBits(8000)))))
                : el(0x86, "A_MPEG/L3".getBytes());
        byte[] block = cat(new byte[] {(byte) 0x82, 0, 0, (byte) 0x80}, new byte[16000]);
        return cat(el(0x1A45DFA3, el(0x4282, "webm".getBytes())), el(0x18538067,
                el(0x1549A966, el(0x2AD7B1, num(1000000))),
                el(0x1654AE6B, el(0xAE, el(0xD7, num(1)), el(0x83, num(1)), el(0x86, "V_VP8".getBytes()),
                                el(0xE0, el(0xB0, num(1280)), el(0xBA, num(720)))),
                        el(0xAE, el(0xD7, num(2)), el(0x83, num(2)), audio)),
                el(0x1F43B675, el(0xE7, num(0)), el(0xA3, block), el(0xA3, block))), pcm ? new byte[64] : new byte[0]);
    }

    static byte[] num(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >> (56 - 8 * i));
        return b;
    }

    static byte[] el(int id, byte[]... children) {
        byte[] body = cat(children);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int s = 24; s >= 0; s -= 8) if ((id >> s) != 0) out.write(id >> s);
        out.write(1);
        out.writeBytes(java.util.Arrays.copyOfRange(num(body.length), 1, 8));
        out.writeBytes(body);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        activationServer = ActivationServer.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = path.equals("/list.m3u") ? playlist().getBytes() : path.startsWith("/bad") ? new byte[4000] : webm(path.startsWith("/p"));
            exchange.sendResponseHeaders(status.getOrDefault(path, 200), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (java.io.IOException e) {
            }
        });
        server.start();
    }

    String playlist() {
        return "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + url("/logo.png") + "\" group-title=\"News\",News One\n" + url("/a.mkv")
                + "\n#EXTINF:-1 group-title=\"News\",News Two\n" + url("/b.mkv")
                + "\n#EXTINF:-1 group-title=\"Films\",Film One\n" + url("/bad.mkv")
                + "\n#EXTINF:-1 group-title=\"Films\",Film Two\n" + url("/p.mkv") + "\n";
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
        activationServer.stop();
    }

    PlayerActivity start() throws Exception {
        new Thread(() -> { try { Thread.sleep(5000); } catch (Exception e) { } System.out.println("HITS " + hits + " " + activationServer.requests); }).start();
        System.out.println("HITS " + hits);
        Intent intent = PlaylistTest.loadChannels("{\"result\":1,\"playlist\":[\"" + url("/list.m3u")
                + "\"],\"userAgents\":[\"TestUA\"],\"expirationDate\":\"2099-12-31\"}");
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return p = controller.get();
    }

    /** Lets time pass in 10 ms steps (the player's thread runs on the same clock) until done. */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }

    String text(int id) {
        TextView view = (TextView) p.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    void log(String tag, int steps) throws Exception {
        String last = "";
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
            SimpleExoPlayer pl = ReflectionHelpers.getStaticField(PlayerActivity.class, "player");
            String now = "state=" + (pl == null ? -1 : pl.getPlaybackState()) + " err=" + text(R.id.player_error_textview) + " ns=" + text(R.id.videoNotSupported)
                + " buf=" + p.findViewById(R.id.bufferingView).getVisibility() + " shutter=" + p.findViewById(R.id.player_shutter).getVisibility()
                + " title=" + text(R.id.channelTitle) + " hits=" + hits.size() + " ev=" + p.errorStateName;
            if (!now.equals(last)) System.out.println(tag + " t=" + i * 10 + " " + now);
            last = now;
        }
        System.out.println(tag + " " + hits);
    }

    void saved(String group, int number) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
            .putString("current_group", group).putInt("channel_number", number).commit();
    }

    @Test
    public void explorePcm() throws Exception {
        saved("Films", 1);
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
            .putInt("buffer_time", 500).commit();
        start();
        log("PCM", 1500);
    }

    @Test
    public void explore404() throws Exception {
        status.put("/b.mkv", 404);
        saved("News", 1);
        start();
        log("E404", 3000);
    }

    @Test
    public void exploreBad() throws Exception {
        saved("Films", 0);
        start();
        log("BAD", 500);
    }

    @Test
    public void exploreOk() throws Exception {
        start();
        log("OK", 800);
    }
}
