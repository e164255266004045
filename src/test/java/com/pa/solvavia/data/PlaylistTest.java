/*
 * Tests playlist loading from start to end: the activation response passing through LoaderActivity
 * and ActivationManager, how PlaylistLoader counts failures, PlaylistParser's line rules, grouping
 * and favourites, and the playlist cache. setUp starts an ActivationServer and a loopback HTTP
 * server that answers from `bodies` with each path's content type, and records each request's
 * User-Agent in `agents`. activate() and loadChannels() build a LoaderActivity and drive the load.
 * until() pumps the main looper so that callbacks posted from the loader's threads run. Shared
 * state is static, notably ActivationManager.activation and EpgRepository's channel offsets.
 */
package com.pa.solvavia.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pa.solvavia.LoaderActivity;
import com.pa.solvavia.PlayerActivity;
import com.pa.solvavia.R;
import com.pa.solvavia.data.reader.ProviderException;
import com.pa.solvavia.data.reader.ResultListener;
import com.pa.solvavia.data.reader.playlist.PlaylistLoader;
import com.pa.solvavia.data.reader.playlist.PlaylistParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * News One carries every attribute, including tvg-shift 1.5. News Two has no group-title and
     * sets its own agent through #EXTVLCOPT. Film One has only a group.
     */
    static final String NEWS = "#EXTM3U\n#EXTINF:-1 tvg-id=\"news.one\" tvg-logo=\"http://127.0.0.1/n.png\" group-title=\"News\""
            + " catchup=\"default\" tvg-shift=\"1.5\",News One\nhttp://127.0.0.1/news1\n"
            + "#EXTINF:-1 tvg-id=\"news.two\",News Two\n#EXTVLCOPT:http-user-agent=EntryAgent\nhttp://127.0.0.1/news2\n"
            + "#EXTINF:-1 group-title=\"Films\",Film One\nhttp://127.0.0.1/film1\n";
    /**
     * Served as text/plain in setUp, which shows that a playlist is not rejected for that content
     * type.
     */
    static final String SPORT = "#EXTM3U\n#EXTINF:-1 group-title=\"Sport\",Sport One\nhttp://127.0.0.1/sport1\n";
    HttpServer server;
    ActivationServer activationServer;
    /** path -> {content type, body}; other paths answer 404. */
    final Map<String, String[]> bodies = new ConcurrentHashMap<>();
    /**
     * Request path mapped to the User-Agent of the latest request to it, recorded even for 404
     * answers.
     */
    final Map<String, String> agents = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        activationServer = ActivationServer.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before answering, so the tests see the agent whatever the outcome.
            agents.put(path, exchange.getRequestHeaders().getFirst("User-Agent"));
            String[] answer = bodies.get(path);
            byte[] body = answer == null ? new byte[0] : answer[1].getBytes("UTF-8");
            if (answer != null) {
                exchange.getResponseHeaders().add("Content-Type", answer[0]);
            }
            // An empty body is sent with length -1, meaning no body at all, for 404 answers and
            // for empty configured bodies alike.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        bodies.put("/news.m3u", new String[]{"audio/x-mpegurl", NEWS});
        bodies.put("/sport.m3u", new String[]{"text/plain", SPORT});
        bodies.put("/empty.m3u", new String[]{"audio/x-mpegurl", "#EXTM3U\n"});
        // An HTML page and an MPEG-TS stream trigger the parse and invalid-format failures;
        // "/empty.m3u" has only the header line.
        bodies.put("/page.html", new String[]{"text/html", "<html><body>Not here</body></html>"});
        bodies.put("/video.ts", new String[]{"video/mp2t", "G@"});
    }

    @After
    public void tearDown() {
        server.stop(0);
        activationServer.stop();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A successful activation response naming these playlists (with one user agent per playlist). */
    String response(String... playlists) {
        // The user agents pair up with the playlists by position: the first playlist gets AgentA
        // and the second gets AgentB.
        return "{\"result\":1,\"playlist\":" + new Gson().toJson(playlists) + ",\"userAgents\":[\"AgentA\",\"AgentB\"]}";
    }

    /**
     * Behind the licence check: sets ActivationManager.activation as a successful response does
     * (json like response(..)), then runs what ActivationManager runs after it. Its error reports go
     * to a running ActivationServer.
     */
    public static LoaderActivity activate(String json) {
        ActivationManager.activation = new Gson().fromJson(json, ServerConfig.class);
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        ActivationManager manager = new ActivationManager(loader, "0123456789", loader);
        // onActivated runs before loadPlaylists, in the order the caller of this method expects.
        loader.onActivated();
        manager.loadPlaylists();
        return loader;
    }

    /** activate(json) and wait for the PlayerActivity intent; activation.channelGroups is then set. */
    public static Intent loadChannels(String json) throws Exception {
        LoaderActivity loader = activate(json);
        Intent[] started = new Intent[1];
        // The started intent is captured through the array while polling.
        until(() -> (started[0] = shadowOf(loader).getNextStartedActivity()) != null);
        assertEquals(PlayerActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Gives up with an assertion failure after 1500 rounds, each one idling the main looper and
     * then sleeping 10 ms, so at least 15 seconds pass before failing.
     */
    public static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<>();
        for (Channel channel : channels) {
            // Each entry reads as the channel's number, a space, and its display name, such as "4
            // Sport One".
            names.add(channel.id + " " + channel.getDisplayName());
        }
        return names;
    }

    // Two playlists, each requested with its own user agent, are parsed, grouped,
    // merged and numbered; the groups are published and the player opens.
    @Test
    public void playlistsLoadIntoGroupsAndOpenThePlayer() throws Exception {
        Intent player = loadChannels(response(url("/news.m3u"), url("/sport.m3u")));
        assertTrue(player.getBooleanExtra("playlistLoaded", false));
        Map<String, ArrayList<Channel>> groups = ActivationManager.activation.channelGroups;
        // "All Channels" comes first, then the groups in the order they first appear across the
        // playlists.
        assertEquals(Arrays.asList("All Channels", "News", "Films", "Sport"), new ArrayList<>(groups.keySet()));
        // Numbering runs on across playlists, so the second playlist's only channel is number 4.
        assertEquals(Arrays.asList("1 News One", "2 News Two", "3 Film One", "4 Sport One"), names(groups.get("All Channels")));
        // News Two has no group-title, yet it is asserted to sit under News.
        assertEquals(Arrays.asList("1 News One", "2 News Two"), names(groups.get("News")));
        assertEquals("AgentA", agents.get("/news.m3u"));
        assertEquals("AgentB", agents.get("/sport.m3u"));
        Channel newsOne = groups.get("News").get(0), newsTwo = groups.get("News").get(1), sport = groups.get("Sport").get(0);
        assertEquals(Arrays.asList("News", "news.one", "http://127.0.0.1/n.png", "default", "AgentA", "http://127.0.0.1/news1"),
                Arrays.asList(newsOne.group, newsOne.epgChannelId, newsOne.logoUrl, newsOne.catchup, newsOne.userAgent, newsOne.getStreamSource().getUri().toString()));
        // The entry's own #EXTVLCOPT agent wins over the playlist's AgentA.
        assertEquals("EntryAgent", newsTwo.userAgent);
        // playlistIndex counts from zero, so the second playlist gives 1.
        assertEquals(Arrays.asList("AgentB", 1), Arrays.asList(sport.userAgent, sport.playlistIndex));
        // tvg-shift 1.5 hours is 1.5 × 3600000 = 5400000 ms, keyed by the tvg-id.
        assertEquals(5400000L, EpgRepository.getChannelOffsets().get("news.one"));
        // A channel without tvg-shift gets no offset entry.
        assertNull(EpgRepository.getChannelOffsets().get("news.two"));
    }

    // Channels without a name, guide id or address; favourites set again replace the old ones.
    @Test
    public void channelsWithoutFieldsAndNewFavourites() {
        Channel a = new Channel("A", "u", "g", null, "", false);
        // Channels built from equal arguments count as the same channel; a null second argument
        // does not match "u".
        assertTrue(a.isSameChannel(new Channel("A", "u", "g", null, "", false)));
        assertFalse(new Channel("A", null, "g", "i", "", false).isSameChannel(a));
        // A null first argument yields an empty display name rather than null.
        assertEquals("", new Channel(null, "u", "g", "i", "", true).getDisplayName());
        ActivationManager.activation = new ServerConfig();
        ActivationManager.activation.channelGroups = new LinkedHashMap<>();
        ActivationManager.activation.channelGroups.put("All Channels", new ArrayList<>(Arrays.asList(a)));
        ChannelGroups groups = new ChannelGroups();
        groups.setFavorites(new ArrayList<>());
        // Favourites set by name replace the empty list set just before and resolve against "All
        // Channels".
        groups.setFavoritesByName(new ArrayList<>(Arrays.asList("A")));
        assertEquals(Arrays.asList(a), ChannelGroups.getChannels("Favorites"));
    }

    // When some playlists fail, the rest still open the player, with a toast of the counts.
    @Test
    public void partlyFailedLoadToastsTheCounts() throws Exception {
        loadChannels(response(url("/missing.m3u"), url("/sport.m3u")));
        // The 404 playlist counts as failed and the sport playlist as completed; the player still
        // opens with the sport channels.
        assertEquals("1 playlist(s) failed loading, 1 completed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 Sport One"), names(ActivationManager.activation.channelGroups.get("All Channels")));
    }

    // Each kind of failure reaches LoaderActivity.onProviderError and shows its message.
    @Test
    public void failuresShowTheirKind() throws Exception {
        // Cases, in order: a 404 page, a host name that never resolves, a video content type, a
        // playlist with only its header, and text that is not a URL.
        String[][] cases = {
                {url("/missing.m3u"), "Please check your playlist url and click try again (H0002)"},
                {"http://playlist.invalid/list.m3u", "Please check your playlist url and click try again (H0004)"},
                {url("/video.ts"), "Invalid format. Please check your playlist URL."},
                {url("/empty.m3u"), "Your playlist is empty or may contain invalid entries."},
                {"not a url", "Please check your playlist url and click try again (H0001)"}};
        for (String[] failure : cases) {
            // Each case gets a new LoaderActivity, so an earlier error text cannot satisfy the
            // wait.
            LoaderActivity loader = activate(response(failure[0]));
            TextView message = (TextView) loader.findViewById(R.id.errorMessageTextView);
            until(() -> failure[1].equals(message.getText().toString()));
            // No player is started after a failure.
            assertNull(shadowOf(loader).getNextStartedActivity());
        }
        // The failures are also reported to the activation server, by kind.
        until(() -> activationServer.requests.toString().contains("\"type\":\"HTTP\",\"playlist\""));
    }

    // The loader's own branches: a timeout and an unparseable body are counted as failures,
    // by kind and URL, and the loader goes on to the next playlist and reports the partial result.
    @Test
    public void loaderCountsTimeoutAndParseFailures() throws Exception {
        // "/slow.m3u" is never fetched; its timeout is delivered to the handler by hand below.
        PlaylistLoader loader = new PlaylistLoader(new String[]{url("/slow.m3u"), url("/page.html"), url("/sport.m3u")});
        Object[] result = new Object[3];
        loader.listener = new ResultListener() {
            public void onError(ArrayList<ProviderException> errors) {
                result[2] = errors;
            }

            public void onResult(ChannelIndex index, int success, int failed, ArrayList<ProviderException> errors, boolean fresh, boolean partial) {
                result[0] = success + "/" + failed;
                result[1] = index;
                result[2] = errors;
            }
        };
        Request[] requests = loader.createRequests(loader.urls);
        loader.totalRequests = requests.length;
        // The test fills in by hand the state the loader keeps during a run: the total of three
        // requests and the two still pending. It then delivers a timeout for the first request,
        // after which the loader handles the pending ones.
        loader.pendingRequests.addAll(Arrays.asList(requests[1], requests[2]));
        loader.new ResponseHandler(requests[0]).onFailure(null, new SocketTimeoutException());
        until(() -> result[0] != null);
        // Read as successes/failures: sport loaded, while the timeout and the HTML page failed.
        assertEquals("1/2", result[0]);
        List<String> kinds = new ArrayList<>();
        for (ProviderException error : (ArrayList<ProviderException>) result[2]) {
            kinds.add(error.errorType + " " + error.message);
        }
        // Errors are listed in the order they happened, each with its kind and URL.
        assertEquals(Arrays.asList("CONNECTION_TIMEOUT " + url("/slow.m3u"), "PARSE " + url("/page.html")), kinds);
        assertEquals(Arrays.asList("1 Sport One"), names(((ChannelIndex) result[1]).groupedChannels.get("All Channels")));
    }

    // The parser's rules: header (after a byte order mark) first, the name after the first comma
    // outside quotes, per-entry user agents, comments skipped, a URL without #EXTINF ignored.
    @Test
    public void parserReadsEntriesAndRejectsOtherText() throws Exception {
        List<String> entries = new ArrayList<>();
        // The input covers several rules at once. It opens with a byte order mark and a header
        // with an attribute, followed by a blank line and a URL without #EXTINF, which is dropped.
        // A quoted comma in tvg-name does not end the attributes. A "# note" comment is skipped.
        // The second URL has spaces around it, which are trimmed.
        PlaylistParser.getInstance().parse(new Buffer().writeUtf8("\uFEFF#EXTM3U url-tvg=\"x\"\n\nhttp://127.0.0.1/stray\n"
                + "#EXTINF:-1 tvg-name=\"A, B\" user-agent=\"AttrAgent\",Name, with comma\n# note\nhttp://127.0.0.1/1\n"
                + "#EXTINF:0,Second\n#EXTVLCOPT:http-user-agent=OptAgent\n rtmp://127.0.0.1/2 \n"),
                raw -> entries.add(raw.toString() + " " + ReflectionHelpers.getField(raw, "userAgent") + " " + ReflectionHelpers.getField(raw, "url")));
        // Each string is the entry's toString, then its user agent and URL. Neither entry has a
        // tvg-id or a group-title.
        assertEquals(Arrays.asList("tvgId: , name: Name, with comma, group: null AttrAgent http://127.0.0.1/1",
                "tvgId: , name: Second, group: null OptAgent rtmp://127.0.0.1/2"), entries);
        try {
            // The header is not on the first line, so the parse throws IllegalArgumentException
            // without calling the listener.
            PlaylistParser.getInstance().parse(new Buffer().writeUtf8("<html>\n#EXTM3U\n"), raw -> fail());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    // A full load is cached under the playlist key; the next activation with the same
    // playlists shows the cached channels at once and refreshes the cache without publishing again.
    @Test
    public void cachedPlaylistShowsFirstAndIsRefreshed() throws Exception {
        String json = response(url("/news.m3u"));
        LoaderActivity first = activate(json);
        // The cache file appears only after a full load. The key stored with it is the playlist
        // URL.
        until(() -> PlaylistStorage.loadObject(first, "playlist_cache_fst.zl") != null);
        assertEquals(url("/news.m3u"), PlaylistStorage.loadPreference(first, "cache_playlist_key"));
        assertNotNull(shadowOf(first).getNextStartedActivity());

        // The same URL now serves different channels, so the refresh can be told apart from the
        // cached data.
        bodies.put("/news.m3u", new String[]{"audio/x-mpegurl", SPORT});
        LoaderActivity loader = activate(json);
        // Right after activation the channels come from the cache, before any fetch has finished.
        assertEquals(Arrays.asList("1 News One", "2 News Two", "3 Film One"), names(ActivationManager.activation.channelGroups.get("All Channels")));
        // The background refresh rewrites the cache with the new body.
        until(() -> "Sport One".equals(((PlaylistStorage.PlaylistCacheEntry) PlaylistStorage.loadObject(loader, "playlist_cache_fst.zl"))
                .index.groupedChannels.get("All Channels").get(0).getDisplayName()));
        assertNotNull(shadowOf(loader).getNextStartedActivity());
        // Exactly one player start happens; the refresh does not open another.
        assertNull(shadowOf(loader).getNextStartedActivity());
        // The refreshed channels are cached but not published: the groups still come from the
        // cached data.
        assertEquals(Arrays.asList("All Channels", "News", "Films"), new ArrayList<>(ActivationManager.activation.channelGroups.keySet()));
    }
}
