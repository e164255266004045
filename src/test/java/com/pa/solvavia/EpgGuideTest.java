/*
 * Drives PlayerActivity in Robolectric against a local guide served from the bodies map and checks
 * what the loaded programme guide puts on screen: the channel banner, the guide opened from the
 * Info action or the channels panel, the time-shift setting and the current programme in each list
 * row. Each test calls start(), which loads the channels with the guide.xml activation response
 * and waits for EpgTest's kept result before building the activity, so the guide is already there
 * at setup. Expected times are rebuilt with range() as offsets from EpgTest.now, so assertions
 * follow the same clock the guide is laid out on.
 */
package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pa.solvavia.data.EpgTest;
import com.pa.solvavia.data.PlaylistTest;
import com.pa.solvavia.ui.ChannelMenuItem;
import com.pa.solvavia.ui.ProgramItem;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ActivationServer;

/** The loaded guide in the player: banner, programme guide, channel rows (see EpgTest's guide). */
@RunWith(RobolectricTestRunner.class)
public class EpgGuideTest {
    /**
     * Bodies by path handed to EpgTest.serve; a concurrent map since the server's threads and the
     * test thread can both reach it.
     */
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    HttpServer server;
    ActivationServer activationServer;
    /**
     * Kept so tests can pause and resume the same activity after changing a preference.
     */
    ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        activationServer = ActivationServer.start();
        server = EpgTest.serve(bodies);
    }

    @After
    public void tearDown() {
        // Glide.tearDown resets the image loader between tests, since the guide dialog loads a
        // programme icon through it; both servers are stopped without delay.
        Glide.tearDown();
        server.stop(0);
        activationServer.stop();
    }

    PlayerActivity start() throws Exception {
        // The channels must be loaded and EpgTest's kept result awaited before the activity
        // exists; the final idle runs pending main-thread work so views reflect the guide before
        // the test reads them.
        Intent intent = PlaylistTest.loadChannels(EpgTest.response("/guide.xml"));
        EpgTest.awaitKeptResult();
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity player = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * Reads the text of the TextView with this id under root; a missing id or a view of another
     * type fails here with an exception.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds the expected "start - stop" label from minute offsets around EpgTest.now: range(-30,
     * 30, "h:mm a") is the time 30 minutes ago, a dash, then the time 30 minutes ahead. Only the
     * start pattern varies, because the guide dialog prefixes the day and date.
     */
    static String range(long start, long stop, String startPattern) {
        return DateTimeFormat.forPattern(startPattern).print(EpgTest.now + start * EpgTest.MIN) + " - "
                + DateTimeFormat.forPattern("h:mm a").print(EpgTest.now + stop * EpgTest.MIN);
    }

    // The banner shows the current programme, its time range, progress and the next title;
    // a channel without tvg-id is matched by its name.
    @Test
    public void bannerShowsCurrentAndNextProgramme() throws Exception {
        PlayerActivity player = start();
        // The programme from 30 minutes ago to 30 ahead is half done, so progress must be 50
        // within 2; channelGroup carries the current programme's title here.
        player.onIndexSelected(1);
        View root = player.getWindow().getDecorView();
        assertEquals("News One", text(root, R.id.channelTitle));
        assertEquals("Morning News", text(root, R.id.channelGroup));
        assertEquals(range(-30, 30, "h:mm a"), text(root, R.id.epg_duration));
        assertEquals("Weather", text(root, R.id.nextProgrammeTitle));
        assertEquals(50, ((ProgressBar) root.findViewById(R.id.epgProgress)).getProgress(), 2);

        // Switching channel must refresh the whole banner; Late Film spans an hour either side of
        // now.
        player.onIndexSelected(2);
        assertEquals("Late Film", text(root, R.id.channelGroup));
        assertEquals(range(-60, 60, "h:mm a"), text(root, R.id.epg_duration));
    }

    // The Info action opens the channel's guide with the current programme marked and
    // selected; the channels panel selects the nearest start when nothing is on; no guide: a toast.
    @Test
    public void programmeGuideFromInfoAndPanel() throws Exception {
        PlayerActivity player = start();
        // The first entry of a channel's menu is the Info action; idling lets the dialog fragment
        // attach before it is looked up under the "dialog" tag.
        player.buildMenu(0, ChannelMenuItem.buildChannelMenu(player.channelGroups.getChannel(0), 0).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        ProgramDialogFragment guide = (ProgramDialogFragment) player.getFragmentManager().findFragmentByTag("dialog");
        View root = guide.getView();
        ListView list = root.findViewById(R.id.programme_list);
        assertEquals("News One", text(root, R.id.channel_name));
        assertEquals(3, list.getAdapter().getCount());
        // Three programmes are listed; position 1, the one on now, is selected and flagged
        // nowPlaying, while the following one is not.
        assertEquals(1, list.getSelectedItemPosition());
        assertTrue(((ProgramItem) list.getAdapter().getItem(1)).nowPlaying);
        assertFalse(((ProgramItem) list.getAdapter().getItem(2)).nowPlaying);
        assertEquals("Morning News", text(root, R.id.program_title));
        assertEquals("About Morning News", text(root, R.id.program_description));
        assertEquals(range(-30, 30, "EEE dd/MM  h:mm a"), text(root, R.id.program_duration));
        ImageView icon = root.findViewById(R.id.program_icon);
        // The icon is loaded asynchronously through Glide, so the test polls until a bitmap is set
        // instead of asserting at once.
        PlaylistTest.until(() -> icon.getDrawable() instanceof BitmapDrawable);
        guide.dismiss();

        // Channel 3 has no guide, so no dialog opens and only the toast is checked.
        player.buildMenu(3, ChannelMenuItem.buildChannelMenu(player.channelGroups.getChannel(3), 0).get(0));
        assertEquals("No EPG found for this channel", ShadowToast.getTextOfLatestToast());

        // Here the guide opens as a panel inside fragment_container rather than as a dialog, so
        // its views are looked up there.
        player.onIndexSelected(3);
        player.onItemClicked(0);
        shadowOf(Looper.getMainLooper()).idle();
        root = player.findViewById(R.id.fragment_container);
        list = root.findViewById(R.id.programme_list);
        assertEquals(1, list.getSelectedItemPosition());
        assertEquals("Cartoons", text(root, R.id.program_title));
        assertEquals("Kids Three", text(root, R.id.channel_name));
    }

    // The Info action on a channel without tvg-id finds its guide by the channel's name.
    @Test
    public void infoFindsTheGuideByName() throws Exception {
        PlayerActivity player = start();
        player.buildMenu(1, ChannelMenuItem.buildChannelMenu(player.channelGroups.getChannel(1), 0).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        View root = ((ProgramDialogFragment) player.getFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("Film Two", text(root, R.id.channel_name));
        assertEquals("Late Film", text(root, R.id.program_title));
    }

    // The settings' time shift applies from the first banner (+1 h puts Early News on now) and
    // from the first one after a return from Settings.
    @Test
    public void firstBannerTakesTheTimeShift() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String key = RuntimeEnvironment.getApplication().getString(R.string.pref_epgTimeShift);
        // commit writes synchronously, so the shift is stored before start() builds the activity.
        prefs.edit().putInt(key, 1).commit();
        PlayerActivity player = start();
        View root = player.getWindow().getDecorView();
        assertEquals("News One", text(root, R.id.channelTitle));
        assertEquals("Early News", text(root, R.id.channelGroup));

        prefs.edit().putInt(key, 0).commit();
        // Pausing and resuming the same activity is the return path that must reread the shift;
        // with 0 the banner shows the programme on now.
        controller.pause().resume();
        assertEquals("Morning News", text(root, R.id.channelGroup));
    }

    // With "show EPG in list" on, rows show their current programme and its progress.
    @Test
    public void channelRowsShowTheCurrentProgramme() throws Exception {
        PlayerActivity player = start();
        // Rows are read only after showing the group controls and idling, once the list has bound
        // its views.
        player.channelList.showGroupControls();
        shadowOf(Looper.getMainLooper()).idle();
        View news = player.channelList.getViewAt(0);
        assertEquals("Morning News", text(news, R.id.current_program));
        assertEquals(50, ((ProgressBar) news.findViewById(R.id.current_program_progress)).getProgress(), 2);
        assertEquals("Late Film", text(player.channelList.getViewAt(1), R.id.current_program));
        // A row whose channel has nothing on keeps the current_program view but makes it
        // INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, player.channelList.getViewAt(2).findViewById(R.id.current_program).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(player).edit().putBoolean(player.getString(R.string.pref_showEpgInListView), false).commit();
        controller.pause().resume();
        player.channelList.showGroupControls();
        shadowOf(Looper.getMainLooper()).idle();
        // With the setting off, rows are built without a current_program view, so findViewById
        // returns null.
        assertNull(player.channelList.getViewAt(0).findViewById(R.id.current_program));
    }
}
