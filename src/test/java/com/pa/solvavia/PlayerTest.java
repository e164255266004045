/*
 * Runs PlayerActivity in Robolectric against a loopback HttpServer that serves a six-channel M3U
 * playlist, small WebM files built in memory, a one-segment HLS playlist and a body of zeros, and
 * checks playback states, error messages and retries, channel and group switching, the banner,
 * resume, activation notices and HDMI handling. The server logs each request as path and
 * User-Agent in hits and answers with any status put in the status map. The feed semaphore holds
 * back the blocks of /p.mkv so buffering can be observed before they arrive. start() loads the
 * channels as the loader would; until() and idle() advance the looper clock so retries and
 * timeouts can be checked.
 */
package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.PlaylistTest;
import com.pa.solvavia.ui.ChannelListView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import standin.ActivationServer;

/** The player screen behind the licence check: channels and streams served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** Two 1 s blocks of silent 8 kHz 16-bit PCM for track 2. */
    static final byte[] BLOCKS = cat(block(0), block(1000));
    HttpServer server;
    ActivationServer activationServer;
    /**
     * Each request as "path User-Agent"; copy-on-write because server threads append while count()
     * streams over it on the test thread.
     */
    final List<String> hits = new CopyOnWriteArrayList<>();
    /** path -> HTTP status answered instead of the stream */
    final Map<String, Integer> status = new ConcurrentHashMap<>();
    /** /p.mkv sends its header (tracks known, still buffering), then its blocks once a permit is released */
    final Semaphore feed = new Semaphore(0);
    /**
     * Kept for pause, resume and destroy in the tests and in tearDown.
     */
    ActivityController<PlayerActivity> controller;
    PlayerActivity p;
    /**
     * Cached start intent, reused by start(); a test clears it to force a fresh playlist load.
     */
    Intent intent;

    /** A WebM file with a VP8 video track and an MP3 track, or with pcm a seekable hour with a PCM track. */
    public static byte[] webm(boolean pcm) {
        // The PCM entry carries 16 and 8000, the latter as the bit pattern of a double, each as an
        // 8-byte number.
        byte[] audio = pcm ? cat(el(0x86, "A_PCM/INT/LIT".getBytes()), el(0xE1, el(0x6264, num(16)), el(0xB5, num(Double.doubleToLongBits(8000)))))
                : el(0x86, "A_MPEG/L3".getBytes());
        // The first element of head holds 1000000 and a duration of 3600000 as a double for pcm,
        // or 0 otherwise; the second lists track 1 as V_VP8 and track 2 as the chosen audio.
        byte[] head = cat(el(0x1549A966, el(0x2AD7B1, num(1000000)), el(0x4489, num(Double.doubleToLongBits(pcm ? 3600000 : 0)))),
                el(0x1654AE6B, el(0xAE, el(0xD7, num(1)), el(0x83, num(1)), el(0x86, "V_VP8".getBytes()), el(0xE0, el(0xB0, num(1280)), el(0xBA, num(720)))),
                        el(0xAE, el(0xD7, num(2)), el(0x83, num(2)), audio)));
        // num always writes 8 bytes, so cues(0) has the same length as the final cues, and head
        // plus that length is the offset of the cluster that follows within the segment body.
        byte[] cues = pcm ? cues(head.length + cues(0).length) : new byte[0];
        // Only the pcm file gets the two blocks in its cluster; otherwise the cluster holds just
        // its time and the stream ends straight after the header.
        return cat(el(0x1A45DFA3, el(0x4282, "webm".getBytes())),
                el(0x18538067, head, cues, el(0x1F43B675, el(0xE7, num(0)), pcm ? BLOCKS : new byte[0])));
    }

    static byte[] cues(long clusterPosition) {
        // Every number goes through num, so the element's length never depends on clusterPosition.
        return el(0x1C53BB6B, el(0xBB, el(0xB3, num(0)), el(0xB7, el(0xF7, num(2)), el(0xF1, num(clusterPosition)))));
    }

    static byte[] block(int time) {
        // The block begins with 0x82, the time as a 16-bit big-endian value (1000 gives 0x03,
        // 0xE8) and 0x80, followed by 16000 zero bytes of silence.
        return el(0xA3, cat(new byte[] {(byte) 0x82, (byte) (time >> 8), (byte) time, (byte) 0x80}, new byte[16000]));
    }

    /**
     * Big-endian and always 8 bytes: num(1) is seven zero bytes then 1.
     */
    static byte[] num(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >> (56 - 8 * i));
        return b;
    }

    /**
     * Writes the id without its leading zero bytes (0xE7 gives one byte, 0x1A45DFA3 four), then
     * 0x01 and the low 7 bytes of the body length, an 8-byte size field whatever the length.
     * el(0xE7, num(0)) is thus 1 + 8 + 8 = 17 bytes.
     */
    static byte[] el(int id, byte[]... children) {
        byte[] body = cat(children);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int s = 24; s >= 0; s -= 8) if ((id >> s) != 0) out.write(id >> s);
        out.write(1);
        out.writeBytes(Arrays.copyOfRange(num(body.length), 1, 8));
        out.writeBytes(body);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    String url(String path) {
        // Uses the port picked when the server was bound, so it is valid only after setUp.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        activationServer = ActivationServer.start();
        // Port 0 lets the OS choose a free port; the cached pool gives each exchange its own
        // thread, so a /p.mkv handler parked on feed does not stop other requests from being
        // served.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before answering, so counts include requests that end in an error status.
            hits.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // The playlist for /list.m3u, 4000 zero bytes for /bad paths, a one-segment HLS
            // playlist naming seg.ts for .m3u8, and the plain WebM for anything else, seg.ts and
            // logos included.
            byte[] body = path.equals("/list.m3u") ? playlist().getBytes() : path.startsWith("/bad") ? new byte[4000]
                    : path.endsWith(".m3u8") ? "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg.ts\n#EXT-X-ENDLIST\n".getBytes() : webm(false);
            try (OutputStream out = exchange.getResponseBody()) {
                // Unless a status is set for it, /p.mkv is sent with length 0, which makes the
                // response chunked. The file without its blocks is flushed so header and cues
                // arrive, then the handler waits for one feed permit per request before sending
                // the blocks.
                if (path.equals("/p.mkv") && !status.containsKey(path)) {
                    byte[] file = webm(true);
                    exchange.sendResponseHeaders(200, 0);
                    out.write(file, 0, file.length - BLOCKS.length);
                    out.flush();
                    feed.acquireUninterruptibly();
                    out.write(BLOCKS);
                    return;
                }
                // A status from the map replaces 200, but the chosen body is still sent with it.
                exchange.sendResponseHeaders(status.getOrDefault(path, 200), body.length);
                out.write(body);
            }
        });
        server.start();
    }

    String playlist() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with, most likely, no
        // listener, so the Dead channel fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Order: News One (/a.mkv, logo), News Two (/b.mkv), News Three (HLS), Film One
        // (/bad.mkv), Film Two (/p.mkv, logo), Dead. This fixes the saved indices the tests use,
        // such as Films/1 for Film Two.
        return "#EXTM3U\n#EXTINF:-1 tvg-logo=\"" + url("/logo.png") + "\" group-title=\"News\",News One\n" + url("/a.mkv")
                + "\n#EXTINF:-1 group-title=\"News\",News Two\n" + url("/b.mkv")
                + "\n#EXTINF:-1 group-title=\"News\",News Three\n" + url("/h.m3u8")
                + "\n#EXTINF:-1 group-title=\"Films\",Film One\n" + url("/bad.mkv")
                + "\n#EXTINF:-1 tvg-logo=\"" + url("/film.png") + "\" group-title=\"Films\",Film Two\n" + url("/p.mkv")
                + "\n#EXTINF:-1 group-title=\"Films\",Dead\nhttp://127.0.0.1:" + closedPort + "/dead.mkv\n";
    }

    @After
    public void tearDown() {
        // The permits free any /p.mkv handler still waiting so server.stop can finish; activating
        // is static and would otherwise carry into the next test.
        feed.release(10);
        if (controller != null) controller.pause().stop().destroy();
        LoaderActivity.activating = false;
        server.stop(0);
        activationServer.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the player as LoaderActivity does after a successful activation and playlist load. */
    PlayerActivity start() throws Exception {
        // The activation JSON names the playlist URL and TestUA as user agent, which tests then
        // find in hits.
        if (intent == null) intent = PlaylistTest.loadChannels("{\"result\":1,\"playlist\":[\"" + url("/list.m3u") + "\"],\"userAgents\":[\"TestUA\"]}");
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return p = controller.get();
    }

    /** Lets time pass in 10 ms steps (the player's thread runs on the same clock) until done. */
    static void until(BooleanSupplier done) throws Exception {
        // At most 4000 rounds, about 40 s of looper time; the 1 ms real sleep lets server and
        // loading threads make progress between steps, and the final assert fails the test if done
        // never held.
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks the bare video until the list shows: on an on-demand stream a click first hides the banner. */
    void openList() throws Exception {
        until(() -> {
            // The click is sent only while the list is hidden, because another click on a shown
            // list could hide it again.
            if (!p.channelList.isShown()) p.onClick(p.findViewById(R.id.playerView));
            return p.channelList.isShown();
        });
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    long count(String path) {
        return hits.stream().filter(h -> h.startsWith(path + " ")).count();
    }

    String text(int id) {
        TextView view = (TextView) p.findViewById(id);
        // isShown also checks the ancestors; a hidden view reads as empty, so an expected ""
        // covers both hidden and blank.
        return view.isShown() ? view.getText().toString() : "";
    }

    void key(int code, int action) {
        p.dispatchKeyEvent(new KeyEvent(action, code));
        // The 10 ms idle runs what the key posted before the next event.
        idle(10);
    }

    void press(int code) {
        key(code, KeyEvent.ACTION_DOWN);
        key(code, KeyEvent.ACTION_UP);
    }

    static int state() {
        // The player is a static field of PlayerActivity; -1 means released or never created,
        // which the HDMI test checks.
        SimpleExoPlayer player = ReflectionHelpers.getStaticField(PlayerActivity.class, "player");
        return player == null ? -1 : player.getPlaybackState();
    }

    static long position() {
        return ReflectionHelpers.<SimpleExoPlayer>getStaticField(PlayerActivity.class, "player").getCurrentPosition();
    }

    /** Flings from one height to another in the middle of the screen. */
    void fling(float fromY, float toY) {
        // Down, a move at the midpoint and up at x 500, 20 ms apart, so the whole distance is
        // covered in 40 ms.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, fromY, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 500, (fromY + toY) / 2, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 500, toY, 0));
    }

    String saved() {
        // Defaults make a missing entry read as "/-1".
        return prefs().getString("current_group", "") + "/" + prefs().getInt("channel_number", -1);
    }

    @Test
    public void startPlaysTheFirstChannelWithTheSettings() throws Exception {
        // The value "2" for aspect_ratio is expected to give the zoom resize mode.
        prefs().edit().putString("aspect_ratio", "2").commit();
        start();
        until(() -> text(R.id.videoNotSupported).equals("Media not supported by this device."));
        // A fresh start saves All Channels/0, News One on /a.mkv, fetched with the activation's
        // user agent.
        assertEquals("All Channels/0", saved());
        assertTrue(hits.contains("/a.mkv TestUA"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) p.findViewById(R.id.playerView)).getResizeMode());
        // With no decoder the stream reaches its end at once, and the failure rule replays it
        until(() -> count("/a.mkv") >= 3);
    }

    @Test
    public void playbackStatesReachTheScreenAndALaterErrorRestarts() throws Exception {
        // Films/1 is Film Two on /p.mkv: its header arrives but its blocks wait on feed, so the
        // player stays buffering and reports the VP8 track as unplayable.
        prefs().edit().putString("current_group", "Films").putInt("channel_number", 1).commit();
        start();
        until(() -> state() == Player.STATE_BUFFERING && p.findViewById(R.id.bufferingView).isShown()
                && text(R.id.videoNotSupported).equals("Media includes video tracks, but none are playable by this device"));
        assertTrue(hits.contains("/p.mkv TestUA"));
        // One permit lets the held request send its blocks.
        feed.release();
        until(() -> !p.findViewById(R.id.player_shutter).isShown()); // ready
        assertEquals("", text(R.id.resolution));
        assertEquals(Player.STATE_READY, state());
        // a later error (the stream is gone when fast-forward reloads it) restarts the stream
        status.put("/p.mkv", 404);
        // Fast-forward reloads the source, which now meets the 404 set just before.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.ACTION_DOWN);
        until(() -> p.errorStateName.equals("Recovering"));
        until(() -> text(R.id.player_error_textview).equals("Source error (404), retrying…"));
    }

    @Test
    public void anHttpStatusIsRetriedFourTimesThenReported() throws Exception {
        // News/1 is News Two, /b.mkv, answered 404 on every request.
        status.put("/b.mkv", 404);
        prefs().edit().putString("current_group", "News").putInt("channel_number", 1).commit();
        start();
        until(() -> text(R.id.player_error_textview).equals("Source error (404), retrying…"));
        // first is the number of requests one attempt makes; an initial attempt plus four retries
        // gives exactly five times that by the final message.
        long first = count("/b.mkv");
        until(() -> text(R.id.player_error_textview).equals("This stream is unavailable (error 404)"));
        assertEquals(5 * first, count("/b.mkv"));
    }

    @Test
    public void streamErrorsShowTheirMessagesAndTheNetworkReturnResumes() throws Exception {
        // Films/0 is Film One, whose 4000 zero bytes are no known format.
        prefs().edit().putString("current_group", "Films").putInt("channel_number", 0).commit();
        start();
        until(() -> text(R.id.player_error_textview).equals("Format not supported"));
        ConnectivityManager cm = (ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, two steps right within Films land on Dead, and the player waits
        // instead of connecting.
        shadowOf(cm).setActiveNetworkInfo(null);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        until(() -> text(R.id.player_error_textview).equals("Waiting for network connection"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast resumes playback, which then fails on Dead's closed port.
        p.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> text(R.id.player_error_textview).equals("Unable to connect to stream"));
    }

    @Test
    public void channelsSwitchByKeysDigitsAndClicksAndTheChoiceIsRestored() throws Exception {
        start();
        // DPAD_RIGHT steps to the next channel of the current group.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All Channels/1", saved());
        openList();
        // From All Channels the next group is News; its row 2 is News Three, the .m3u8 channel.
        p.findViewById(R.id.action_group_next).performClick();
        ((ChannelListView) p.findViewById(R.id.list)).performItemClick(null, 2, 0);
        assertEquals("News/2", saved());
        until(() -> count("/seg.ts") > 0); // HLS source for the .m3u8 stream
        press(KeyEvent.KEYCODE_BACK);
        // Digit 5 picks the fifth channel of All Channels, saved as index 4 once 2500 ms have
        // passed.
        press(KeyEvent.KEYCODE_5);
        idle(2500);
        assertEquals("All Channels/4", saved());
        // A left key held across 700 ms of real time, with a repeated down before the up, returns
        // to the channel before the digit jump, News/2; a short left press then steps one back
        // within News.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
        Thread.sleep(700);
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
        assertEquals("News/2", saved());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("News/1", saved());
        // After a full teardown the restored News/1 must open the News group and request /b.mkv.
        controller.pause().stop().destroy();
        hits.clear();
        intent = null; // the next start loads the playlist again, as LoaderActivity does
        start();
        assertEquals("News", ((TextView) p.findViewById(R.id.group_name)).getText().toString());
        until(() -> count("/b.mkv") > 0);
    }

    @Test
    public void groupsSwitchByButtonsAndKeysSkippingEmptyOnes() throws Exception {
        start();
        openList();
        // Next from All Channels is News with its three channels; two steps back reach Favorites.
        p.findViewById(R.id.action_group_next).performClick();
        assertEquals("News", text(R.id.group_name));
        assertEquals(3, ((ChannelListView) p.findViewById(R.id.list)).getCount());
        p.findViewById(R.id.action_group_prev).performClick();
        p.findViewById(R.id.action_group_prev).performClick();
        assertEquals("Favorites", text(R.id.group_name));
        // While the list is up, DPAD_RIGHT moves to the next group both before and after the list
        // itself has focus.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All Channels", text(R.id.group_name));
        p.findViewById(R.id.list).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News", text(R.id.group_name));
    }

    @Test
    public void theBannerShowsTheChannelAndHidesAfterFiveSecondsAndVolumeKeysShowTheLevel() throws Exception {
        prefs().edit().putString("current_group", "Films").putInt("channel_number", 1).commit();
        start();
        // Film Two sits in Films but shows 05, its place among all six channels.
        assertEquals("Film Two", text(R.id.channelTitle));
        assertEquals("05", text(R.id.channel_number));
        assertEquals("Films", text(R.id.channelGroup));
        until(() -> count("/film.png") > 0);
        feed.release();
        until(() -> !p.findViewById(R.id.player_shutter).isShown()); // ready
        // Once playing, the banner is still up at 4900 ms and gone by 5100 ms.
        idle(4900);
        assertTrue(p.findViewById(R.id.channelTitleView).isShown());
        idle(200);
        assertFalse(p.findViewById(R.id.channelTitleView).isShown());
        fling(600, 100); // up shows the banner, down hides it
        assertTrue(p.findViewById(R.id.channelTitleView).isShown());
        fling(100, 600);
        assertFalse(p.findViewById(R.id.channelTitleView).isShown());
        AudioManager audio = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        // The bar must mirror the stream's level and maximum after a volume-up key.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        android.widget.ProgressBar bar = (android.widget.ProgressBar) p.findViewById(R.id.volumeSeekBar);
        assertTrue(bar.isShown());
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
    }

    @Test
    public void anOnDemandStreamResumesWhereItWasAndTheScreenLockIsNotLeft() throws Exception {
        prefs().edit().putString("current_group", "Films").putInt("channel_number", 1).commit();
        start();
        feed.release();
        until(() -> state() == Player.STATE_READY);
        // On the seekable hour-long PCM file, fast-forward moves at least 10 s ahead.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.ACTION_DOWN);
        long position = position();
        assertTrue(position >= 10000);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // After pause and resume the position must be unchanged, the earlier wake lock released
        // and a new one held.
        controller.pause().resume();
        assertEquals(position, position());
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutChannelGroupsThePlayerOpensTheLoaderOnce() throws Exception {
        PlaylistTest.loadChannels("{\"result\":1,\"playlist\":[\"" + url("/list.m3u") + "\"]}");
        // channelGroups is cleared after loading, and the activity is created without the loader's
        // intent.
        ActivationManager.activation.channelGroups = null;
        p = Robolectric.buildActivity(PlayerActivity.class).create().get();
        assertEquals(LoaderActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // A second started activity would mean the loader was opened more than once.
        assertNull(shadowOf(p).getNextStartedActivity());
    }

    @Test
    public void aFirstActivationShowsTheNoticeAndAnExpiringOneReturnsToTheLoader() throws Exception {
        // activating marks a first activation; the code is saved as onPlaylistLoaded would save
        // it, so the notice can show it.
        LoaderActivity.activating = true;
        intent = PlaylistTest.loadChannels("{\"result\":1,\"playlist\":[\"" + url("/list.m3u") + "\"],\"shouldExpire\":true,\"expDuration\":1,\"expirationDate\":\"2099-12-31\"}");
        prefs().edit().putString("activation_code", "0123456789").commit(); // as onPlaylistLoaded saves the code typed in
        start();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Your activation is about to expire.\n\nActivation code: 0123456789\nExpiration date: 2099-12-31",
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        idle(5000);
        // No return to the loader yet at 5 s.
        assertNull(shadowOf(p).getNextStartedActivity());
        idle(1500); // 1 s + 5 s after the start
        assertEquals(LoaderActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hdmiUnplugStopsAndPlugRestartsThroughTheLoader() throws Exception {
        start();
        // Unplugging (state 0) releases the player without starting anything; plugging (state 1)
        // then starts LoaderActivity and finishes the player.
        p.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0));
        idle(10);
        assertEquals(-1, state());
        assertNull(shadowOf(p).getNextStartedActivity());
        p.sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        idle(10);
        assertEquals(LoaderActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
    }
}
