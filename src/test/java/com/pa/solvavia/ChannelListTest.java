/*
 * Tests PlayerActivity's channel list, its groups and favourites through Robolectric. setUp serves
 * a 16x16 PNG from a local HttpServer and installs a ServerConfig in ActivationManager.activation
 * whose channelGroups buildGroups fills with three channels. Static state outlives an activity:
 * the activation, the adapter's display mode and the parsed EPG are set in setUp, and tests that
 * start a second activity call buildGroups first. Favourites persist as names under
 * "serialized_favorites_names" in the default SharedPreferences.
 */
package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.a.a.a_2;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.data.ChannelGroups;
import com.pa.solvavia.data.ServerConfig;
import com.pa.solvavia.ui.ChannelListAdapter;
import com.pa.solvavia.ui.ChannelListView;
import com.pa.solvavia.ui.ChannelMenuItem;
import com.pa.solvavia.util.ConnectivityChecker;
import com.pa.solvavia.util.SerializationUtils;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    /**
     * Exactly 23 characters, long enough for its row's name to be drawn at 16sp instead of 18sp.
     */
    static final String LONG_NAME = "Twenty Three Characters";
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // No guide from an earlier test in this JVM: rows without EPG.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.pa.solvavia.data.EpgRepository.class, "parsedEpg", null);
        // A real PNG, so Glide can decode an actual bitmap for the logo row.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = png.toByteArray();
            // Every path gets the PNG body, but only /logo.png gets status 200; /missing.png gets
            // 404, so that row's logo load fails.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/logo.png") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Gson fills ServerConfig by field name: result 1 and one playlist URL on this server.
        ActivationManager.activation = new Gson().fromJson("{\"result\":1,\"playlist\":[\"" + base + "/a.m3u\"]}", ServerConfig.class);
        buildGroups();
        // The display mode is static, so it is reset here before each test.
        ChannelListAdapter.displayMode = 0;
    }

    @After
    public void tearDown() {
        Glide.tearDown();
        server.stop(0);
    }

    /** The groups as PlaylistLoader builds them: "All Channels" first, every channel also in its own group. */
    void buildGroups() {
        LinkedHashMap<String, ArrayList<Channel>> groups = new LinkedHashMap<>();
        groups.put("All Channels", new ArrayList<>());
        // Each entry is name, group and logo path; an empty path means no logo URL, which is what
        // Film Two gets.
        String[][] entries = {{"News One", "News", "/logo.png"}, {LONG_NAME, "News", "/missing.png"}, {"Film Two", "Films", ""}};
        for (String[] e : entries) {
            // Stream URLs and ids follow the position in All Channels, and ids start at 1, which
            // the list shows as "01".
            Channel channel = new Channel(e[0], base + "/stream" + groups.get("All Channels").size(), e[1], "", "", false);
            channel.logoUrl = e[2].isEmpty() ? "" : base + e[2];
            channel.id = groups.get("All Channels").size() + 1;
            // The LinkedHashMap keeps insertion order: All Channels, News, Films.
            groups.computeIfAbsent(e[1], k -> new ArrayList<>()).add(channel);
            groups.get("All Channels").add(channel);
        }
        ActivationManager.activation.channelGroups = groups;
    }

    /**
     * The short sleep lets Glide's background threads make progress between looper runs.
     */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    static PlayerActivity start() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The group bar is shown so the group name and arrows can be checked.
        player.channelList.showGroupControls();
        idle();
        return player;
    }

    static TextView row(PlayerActivity player, int position, int id) {
        return (TextView) player.channelList.getViewAt(position).findViewById(id);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    /** Toggles the favourite as the options menu's second item does. */
    static void toggleFavorite(PlayerActivity player, int position) {
        player.buildMenu(position, ChannelMenuItem.buildChannelMenu(player.channelGroups.getChannel(position), 0).get(1));
    }

    static List<String> savedFavorites() {
        String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("serialized_favorites_names", "");
        // An empty string means nothing was saved, so decodeNames is not called on it.
        return saved.isEmpty() ? new ArrayList<>() : ChannelGroups.decodeNames(saved);
    }

    static int background(PlayerActivity player) {
        // getCreatedFromResId tells which selector drawable the first row's background was
        // inflated from.
        return shadowOf(player.channelList.getChildAt(0).getBackground()).getCreatedFromResId();
    }

    static int visibility(PlayerActivity player, int id) {
        return player.findViewById(id).getVisibility();
    }

    // Rows with number, name (long ones shrunk) and logo or letter placeholder; group name
    // and arrows; grid and list modes saved and restored; touch mode's row highlight.
    @Test
    public void listShowsGroupsChannelsLogosAndModes() throws Exception {
        PlayerActivity player = start();
        assertEquals("All Channels", ((TextView) player.findViewById(R.id.group_name)).getText().toString());
        // Numbers come from the ids starting at 1 and are padded to two digits.
        assertEquals("01", row(player, 0, R.id.channelNumber).getText().toString());
        assertEquals("News One", row(player, 0, R.id.channelName).getText().toString());
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, player.getResources().getDisplayMetrics());
        // The sp factor converts to pixels: 18sp for a normal name, 16sp for LONG_NAME.
        assertEquals(18 * sp, row(player, 0, R.id.channelName).getTextSize(), 0.01);
        assertEquals(16 * sp, row(player, 1, R.id.channelName).getTextSize(), 0.01);
        Drawable logo = null, missing = null, none = null;
        // Up to 300 rounds, roughly three seconds plus idling, until Glide delivers a bitmap as
        // row 0's right compound drawable.
        for (int i = 0; i < 300 && !(logo instanceof BitmapDrawable); i++) {
            idle();
            logo = ((TextView) player.channelList.getChildAt(0).findViewById(R.id.channelNumber)).getCompoundDrawables()[2];
            missing = ((TextView) player.channelList.getChildAt(1).findViewById(R.id.channelNumber)).getCompoundDrawables()[2];
            none = ((TextView) player.channelList.getChildAt(2).findViewById(R.id.channelNumber)).getCompoundDrawables()[2];
        }
        assertTrue(logo instanceof BitmapDrawable);
        // The 404 row ends up with an a_2 drawable, and the row without a logo URL gets an a_2
        // whose text is "F".
        assertTrue(missing instanceof a_2);
        assertEquals("F", ((a_2) none).text);
        int letterSize = ConnectivityChecker.dpToPx(player, 30);
        assertEquals(new Rect(0, 0, letterSize, letterSize), none.getBounds());
        TextView number = row(player, 2, R.id.channelNumber);
        // Compound padding minus drawable padding minus plain padding leaves the drawable's width,
        // which must equal 30dp in pixels.
        assertEquals(letterSize, number.getCompoundPaddingRight() - number.getCompoundDrawablePadding() - number.getPaddingRight());
        // Outside touch mode, rows use the regular selector.
        assertEquals(R.drawable.vertical_grid_view_item_selector, background(player));

        // The empty Favorites group made at start comes first, then the playlist's groups.
        assertEquals(View.VISIBLE, visibility(player, R.id.action_group_prev));
        player.findViewById(R.id.action_group_next).performClick();
        player.findViewById(R.id.action_group_next).performClick();
        assertEquals("Films", player.channelGroups.currentGroup);
        assertEquals(View.INVISIBLE, visibility(player, R.id.action_group_next));
        for (int i = 0; i < 3; i++) {
            player.findViewById(R.id.action_group_prev).performClick();
        }
        TextView group = (TextView) player.findViewById(R.id.group_name);
        assertEquals("Favorites", group.getText().toString());
        // The Favorites title carries a left drawable.
        assertNotNull(group.getCompoundDrawables()[0]);
        assertEquals(View.INVISIBLE, visibility(player, R.id.action_group_prev));

        // Grid mode has 3 columns on the default screen; the mode is saved, so the next activity
        // opens in grid mode too.
        player.channelList.setViewMode(ChannelListView.ViewMode.MODE_GRID);
        idle();
        assertEquals(3, player.channelList.getNumColumns());
        buildGroups();
        // In touch mode rows use the simple touch selector instead.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        PlayerActivity touched = start();
        assertEquals(ChannelListView.ViewMode.MODE_GRID, touched.channelList.getViewMode());
        assertEquals(R.drawable.vertical_grid_view_item_selector_simple_touch, background(touched));
        // With the large qualifier, setting grid mode again recomputes the static column count as
        // 4.
        RuntimeEnvironment.setQualifiers("+large");
        player.channelList.setViewMode(ChannelListView.ViewMode.MODE_GRID);
        assertEquals(4, ChannelListView.gridColumnCount);
    }

    // Without a container or an adapter (the view's own fallbacks) the list takes touch mode, and
    // hidden it shows again.
    @Test
    public void aBareListTakesTouchModeAndShowsAgain() {
        ChannelListView list = new ChannelListView(RuntimeEnvironment.getApplication());
        list.onTouchModeChanged(true);
        list.hideGroupControls();
        list.showGroupControls();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** Holds the D-pad centre key on the selected channel and returns the options dialog's list. */
    static ListView holdCentre(PlayerActivity player) throws Exception {
        long t = System.currentTimeMillis();
        // The first down has repeat 0; a second down with repeat 1, 700 ms later in both real time
        // and event time, counts as a long press that opens the options dialog tagged "dialog".
        player.channelList.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        Thread.sleep(700);
        player.channelList.dispatchKeyEvent(new KeyEvent(t, t + 700, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        idle();
        // The dialog is captured after the first long press; later repeats and the up must leave
        // that same instance, which assertSame checks.
        DialogFragment dialog = (DialogFragment) player.getFragmentManager().findFragmentByTag("dialog");
        // held on, the key repeats and the same options stay
        player.channelList.dispatchKeyEvent(new KeyEvent(t, t + 750, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 2));
        Thread.sleep(700);
        player.channelList.dispatchKeyEvent(new KeyEvent(t, t + 1450, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 3));
        player.channelList.dispatchKeyEvent(new KeyEvent(t, t + 1500, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        idle();
        assertSame(dialog, player.getFragmentManager().findFragmentByTag("dialog"));
        // The dialog's title is the display name of the selected channel.
        assertEquals(player.channelGroups.getChannel(player.channelList.getSelectedItemPosition()).getDisplayName(),
                ((TextView) dialog.getDialog().findViewById(R.id.channel_menu_title)).getText().toString());
        return (ListView) dialog.getDialog().findViewById(R.id.channel_menu_list);
    }

    // A held centre key opens the options; each item acts and its entry shows the new state.
    @Test
    public void heldCentreKeyOpensChannelOptions() throws Exception {
        PlayerActivity player = start();
        holdCentre(player);
        ListView menu = holdCentre(player); // a second hold while the first options are open replaces them
        // The entries are labelled for the current state: not a favourite, list mode.
        assertEquals(Arrays.asList("Info", "Add to Favorites", "Switch to Grid Mode"), titles(menu));
        // Item 1 makes channel 0 a favourite, and the open list relabels the entry in place.
        menu.performItemClick(null, 1, 1);
        assertTrue(player.channelGroups.getChannel(0).favorite);
        assertEquals("Remove from Favorites", titles(menu).get(1));
        idle();

        menu = holdCentre(player);
        assertEquals("Remove from Favorites", titles(menu).get(1));
        // Item 2 switches to grid mode and relabels that entry.
        menu.performItemClick(null, 2, 2);
        assertEquals(ChannelListView.ViewMode.MODE_GRID, player.channelList.getViewMode());
        assertEquals("Switch to List Mode", titles(menu).get(2));
        idle();

        // Info on a channel with no EPG, since setUp cleared the parsed guide, gives only a toast.
        holdCentre(player).performItemClick(null, 0, 0);
        assertEquals("No EPG found for this channel", ShadowToast.getTextOfLatestToast());
    }

    // The first favourite goes into the Favorites group, first in the group order, with the
    // star; numbers are blank there; removing the last one there drops the group and takes the
    // playing channel back to its own group; adding again creates the group first again.
    @Test
    public void firstFavoriteAndLastRemoval() throws Exception {
        PlayerActivity player = start();
        toggleFavorite(player, 0);
        // Favorites is inserted in front of the existing groups.
        assertEquals(Arrays.asList("Favorites", "All Channels", "News", "Films"), ChannelGroups.groupNames);
        assertEquals("News One", ChannelGroups.getChannels("Favorites").get(0).getDisplayName());
        // Only the favourite's row has the star as the name's left drawable.
        assertNotNull(row(player, 0, R.id.channelName).getCompoundDrawables()[0]);
        assertNull(row(player, 1, R.id.channelName).getCompoundDrawables()[0]);
        // Favourites are saved by name.
        assertEquals(Arrays.asList("News One"), savedFavorites());

        // From All Channels, the previous group is Favorites, where numbers are blank.
        player.onPrevGroup();
        idle();
        assertEquals("", row(player, 0, R.id.channelNumber).getText().toString());
        // After selecting the only favourite, removing it drops the group and moves playback to
        // the channel's own group, News, at position 0; "current_group" is saved as News.
        player.selectGroupChannel(0);
        toggleFavorite(player, 0);
        assertFalse(ChannelGroups.groupNames.contains("Favorites"));
        assertEquals("News", player.channelGroups.currentGroup);
        assertEquals(0, player.currentChannelPosition);
        assertEquals("News", player.prefs.prefs.getString("current_group", null));
        assertEquals(new ArrayList<>(), savedFavorites());

        // The current group is now News, so position 1 is LONG_NAME, and it becomes the first
        // entry of a new Favorites group.
        toggleFavorite(player, 1);
        assertEquals(Arrays.asList("Favorites", "All Channels", "News", "Films"), ChannelGroups.groupNames);
        assertEquals(LONG_NAME, ChannelGroups.getChannels("Favorites").get(0).getDisplayName());
    }

    // Saved names come back as the Favorites group at the next start; removing favourites while
    // another group is shown changes only the Favorites list, dropping it with the last one.
    @Test
    public void restoreAndRemovalFromAnotherGroup() throws Exception {
        PlayerActivity player = start();
        toggleFavorite(player, 0);
        // Position 2 in All Channels is Film Two.
        toggleFavorite(player, 2);
        // Rebuilding makes new Channel objects, so the favourites at the next start can only come
        // from the saved names.
        buildGroups();
        player = start();
        assertEquals(Arrays.asList("News One", "Film Two"), ChannelGroups.channelNames(ChannelGroups.getChannels("Favorites")));
        assertTrue(player.channelGroups.getChannel(2).favorite);
        // A restored start opens on All Channels, not on Favorites.
        assertEquals("All Channels", player.channelGroups.currentGroup);

        // Removing from All Channels edits only the Favorites list: one name stays saved and row 0
        // loses its star.
        toggleFavorite(player, 0);
        assertEquals(Arrays.asList("Film Two"), savedFavorites());
        assertNull(row(player, 0, R.id.channelName).getCompoundDrawables()[0]);
        toggleFavorite(player, 2);
        assertFalse(ChannelGroups.groupNames.contains("Favorites"));
        assertEquals("All Channels", player.channelGroups.currentGroup);
        // Once Favorites is dropped, no group comes before All Channels.
        assertFalse(player.channelGroups.hasPrevious());
        assertEquals(new ArrayList<>(), savedFavorites());
    }

    // The older saved channel list is migrated to names once.
    @Test
    public void oldFavoriteChannelsAreMigrated() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The older format: the Films channels as a Java-serialized ArrayList, stored as hex under
        // the old key.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(ChannelGroups.getChannels("Films")));
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serialized_favorite_channels", SerializationUtils.toHex(bytes.toByteArray())).commit();
        // At start the old list becomes the Favorites group, the names are saved under the new
        // key, and the old key is removed.
        PlayerActivity player = start();
        assertEquals(Arrays.asList("Film Two"), ChannelGroups.channelNames(ChannelGroups.getChannels("Favorites")));
        assertEquals(Arrays.asList("Film Two"), savedFavorites());
        assertNull(player.prefs.prefs.getString("serialized_favorite_channels", null));
    }
}
