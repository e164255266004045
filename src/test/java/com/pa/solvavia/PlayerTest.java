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
    static byte[] webm() {
        return cat(el(0x1A45DFA3, el(0x4282, "webm".getBytes())), el(0x18538067,
                el(0x1549A966, el(0x2AD7B1, num(1000000))),
                el(0x1654AE6B, el(0xAE, el(0xD7, num(1)), el(0x83, num(1)), el(0x86, "V_VP8".getBytes()),
                                el(0xE0, el(0xB0, num(1280)), el(0xBA, num(720)))),
                        el(0xAE, el(0xD7, num(2)), el(0x83, num(2)), el(0x86, "A_MPEG/L3".getBytes()))),
                el(0x1F43B675, el(0xE7, num(0)))));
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
            byte[] body = path.equals("/list.m3u") ? playlist().getBytes() : path.startsWith("/bad") ? new byte[4000] : webm();
            exchange.sendResponseHeaders(status.getOrDefault(path, 200), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String playlist() {
        return "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + url("/logo.png") + "\" group-title=\"News\",News One\n" + url("/a.mkv")
                + "\n#EXTINF:-1 group-title=\"News\",News Two\n" + url("/b.mkv")
                + "\n#EXTINF:-1 group-title=\"Films\",Film One\n" + url("/bad.mkv")
                + "\n#EXTINF:-1 group-title=\"Films\",Film Two\n" + url("/d.mkv") + "\n";
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
        activationServer.stop();
    }

    PlayerActivity start() throws Exception {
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

    @Test
    public void startPlaysTheFirstChannel() throws Exception {
        start();
        until(() -> hits.contains("/a.mkv TestUA"));
        until(() -> text(R.id.videoNotSupported).equals("Media not supported by this device."));
        System.out.println(hits);
    }
}
