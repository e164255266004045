/*
 * Robolectric tests of the player's fullscreen menu, its channel search and the TV guide it opens.
 * setUp serves a five-channel M3U playlist from a local HttpServer, parses an XMLTV guide holding
 * one current programme per channel, activates through PlaylistTest.activate and launches
 * PlayerActivity with the intent the loader starts. The helpers openMenu, choose, search and
 * longPress drive the player with keys and clicks, and each calls idle() so posted and background
 * work finishes before the asserts. The search tests check how matches are ranked, how punctuation
 * and case are treated and that the chosen row plays its channel.
 */
package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pa.solvavia.data.PlaylistTest;
import com.pa.solvavia.ui.FullscreenMenuDialogFragment;
import com.solvavia.data.reader.epg.XmlTvParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class SearchMenuTest {
    /**
     * Each entry is {name, group}; index i becomes tvg-id "c"+i and stream path /i, and the search
     * rows are expected to show i+1 padded to two digits (BBC One at index 4 shows 05).
     */
    static final String[][] CHANNELS = {{"BBC Two", "Sport"}, {"The BBC One Show", "News"}, {"Film Four", "Films"},
            {"BBC One HD", "News"}, {"BBC One", "News"}};
    ActivationServer activationServer;
    HttpServer server;
    PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < CHANNELS.length; i++) {
            // Index 0, for example, yields an EXTINF with tvg-id "c0" and group-title "Sport"
            // named BBC Two, followed by its loopback URL ending in /0.
            m3u.append("#EXTINF:-1 tvg-id=\"c").append(i).append("\" group-title=\"").append(CHANNELS[i][1]).append("\",")
                    .append(CHANNELS[i][0]).append("\nhttp://127.0.0.1/").append(i).append('\n');
        }
        long now = System.currentTimeMillis();
        // The XMLTV time layout with a zone offset; Locale.US keeps the digits ASCII whatever the
        // default locale.
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        String guide = "<tv>";
        for (int i = 0; i < CHANNELS.length; i++) {
            // Each programme runs from one hour before now to one hour after, so it is current
            // while the test runs; its title "Show i" is what the guide test reads (Show 1 for
            // index 1).
            guide += "<programme channel=\"c" + i + "\" start=\"" + time.format(new Date(now - 3600000)) + "\" stop=\""
                    + time.format(new Date(now + 3600000)) + "\"><title>Show " + i + "</title></programme>";
        }
        // Started before the activation below and stopped in tearDown.
        activationServer = ActivationServer.start();
        // Port 0 lets the system pick a free port, which is read back into the activation reply.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" answers every path, so the "/a.m3u" in the reply gets the playlist too.
        server.createContext("/", exchange -> {
            byte[] body = m3u.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        LoaderActivity loader = PlaylistTest.activate("{\"result\":1,\"playlist\":[\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/a.m3u\"]}");
        // Waits until the loader has queued the activity it starts; that intent carries the loaded
        // channels to the player.
        PlaylistTest.until(() -> shadowOf(loader).peekNextStartedActivity() != null);
        Intent intent = shadowOf(loader).getNextStartedActivity();
        // The parsed programmes live in a static map, so it is cleared to keep entries from
        // earlier tests out.
        XmlTvParser.programmesByChannel.clear();
        XmlTvParser.parse(new ByteArrayInputStream((guide + "</tv>").getBytes("UTF-8")), null);
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        activationServer.stop();
    }

    /**
     * SystemClock.sleep moves Robolectric's clock so delayed messages come due, while Thread.sleep
     * gives real time to background threads; five rounds let work posted by those threads run too.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
            Thread.sleep(10);
        }
    }

    Fragment dialog() {
        return player.getFragmentManager().findFragmentByTag("dialog");
    }

    /** Back on the bare video (a shown channel banner takes the first press). */
    GridView openMenu() throws Exception {
        // At most two Back presses: the first may only dismiss a channel banner, and the loop
        // stops as soon as the "dialog" fragment is the fullscreen menu.
        for (int i = 0; i < 2 && !(dialog() instanceof FullscreenMenuDialogFragment); i++) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();
        }
        return (GridView) dialog().getView().findViewById(R.id.full_screen_menu_grid_view);
    }

    void choose(int item) throws Exception {
        GridView grid = openMenu();
        // Position and id are both the item index; the tests use 0 for the channel list and guide,
        // 1 for search, 2 for settings and 3 for exit.
        grid.performItemClick(grid.getChildAt(item), item, item);
        idle();
    }

    @Test
    public void menuShowsDescriptionOfFocusedItem() throws Exception {
        GridView grid = openMenu();
        assertEquals(4, grid.getCount());
        grid.setSelection(2);
        idle();
        assertEquals("Customize the main app settings",
                ((TextView) dialog().getView().findViewById(R.id.selected_item_description)).getText().toString());
    }

    @Test
    public void settingsAndExit() throws Exception {
        choose(2);
        // Settings is opened by starting SettingsActivity, which Robolectric records rather than
        // runs.
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        choose(3);
        assertTrue(player.isFinishing());
    }

    void longPress(int keyCode) throws Exception {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // About 700 ms of real time between the first down and a repeat down (repeat count 1) is
        // what makes the press count as long.
        Thread.sleep(700);
        player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 1));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void tvGuideFollowsTheListSelection() throws Exception {
        choose(0);
        // Choosing item 0 opens the list in view mode 0 with its group controls shown and the
        // guide fragment beside it.
        assertEquals(0, player.channelList.getViewMode());
        assertTrue(player.channelList.isGroupControlsVisible());
        View guide = player.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertTrue(guide.isShown());
        TextView channel = (TextView) guide.findViewById(R.id.channel_name);
        assertEquals("BBC Two", channel.getText().toString());
        player.channelList.requestFocus();
        // DPAD_DOWN moves from index 0 (BBC Two) to index 1, so the guide switches to The BBC One
        // Show and its programme Show 1.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        idle();
        assertEquals("The BBC One Show", channel.getText().toString());
        assertEquals("Show 1", ((TextView) guide.findViewById(R.id.program_title)).getText().toString());
        // A long right press moves focus into the guide's programme list, and a long left press
        // returns it to the channel list.
        longPress(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(guide.findViewById(R.id.programme_list).hasFocus());
        longPress(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(player.channelList.hasFocus());
    }

    /** Types into the search field and waits for the filter thread to show count rows. */
    List<String> search(String text, int count) throws Exception {
        View view = dialog().getView();
        ((EditText) view.findViewById(R.id.searchText)).setText(text);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter is filled off the main thread, so this waits for the expected count and then
        // idles so the rows are laid out.
        PlaylistTest.until(() -> list.getAdapter().getItemCount() == count);
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // A row's first two children are read as name and number and joined with "|".
            rows.add(((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    /**
     * The expected order for "bbc one": exact name, prefix, contains, then BBC Two, which shares
     * only the word "bbc"; Film Four matches no word and is absent.
     */
    static final List<String> BBC_ONE = Arrays.asList("BBC One|05", "BBC One HD|04", "The BBC One Show|02", "BBC Two|01");

    // Exact name, then prefix, then contains, then any word; the chosen row plays its channel.
    @Test
    public void searchRanksMatchesAndPlaysTheChosenOne() throws Exception {
        choose(1);
        // Before anything is typed the result list is empty.
        assertEquals(0, ((RecyclerView) dialog().getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(BBC_ONE, search("bbc one", 4));
        RecyclerView list = (RecyclerView) dialog().getView().findViewById(R.id.recycler_view);
        // Child 1 is BBC One HD; its list position 3 is its index in CHANNELS.
        list.getChildAt(1).performClick();
        idle();
        assertNull(dialog());
        assertEquals("BBC One HD", player.channelGroups.currentChannel.getDisplayName());
        assertEquals(3, player.channelList.getSelectedItemPosition());
    }

    // Punctuation separates words like a space, and case does not matter; no match and an
    // emptied field show nothing.
    @Test
    public void searchEdgeCases() throws Exception {
        choose(1);
        // The hyphen splits words like a space and the mixed case is ignored, so the result is the
        // same as for "bbc one".
        assertEquals(BBC_ONE, search("Bbc-ONE", 4));
        assertEquals(Arrays.asList("Film Four|03"), search("four!", 1));
        assertEquals(Arrays.asList("Film Four|03"), search("(four", 1));
        assertEquals(Arrays.asList(), search("zzz", 0));
        // "bbc" alone matches every channel except Film Four.
        assertEquals(4, search("bbc", 4).size());
        assertEquals(Arrays.asList(), search("", 0));
    }
}
