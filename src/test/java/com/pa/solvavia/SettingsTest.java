/*
 * Robolectric tests of the settings screens, the settings dialog opened by MENU, the debug overlay
 * and AppPreferences. setUp skips the network activation: it sets ActivationManager.activation
 * directly from a JSON reply, gives it a single "All Channels" group with one channel whose stream
 * URL points at a local server that answers 404, and resets two static flags of
 * SettingsDialogHandler. Most tests change a preference through the UI and then check what the
 * player or the preference store reads back, so they share the default SharedPreferences held in
 * prefs.
 */
package com.pa.solvavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.data.ServerConfig;
import com.pa.solvavia.ui.PreferenceHostFragment;
import com.pa.solvavia.ui.components.EpgSeekBarPreference;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    HttpServer server;
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The default store is the one the app's preferences are expected to use, so tests can seed it
     * and read it back.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // Behind the licence check: the activation a successful reply stores, one channel on loopback.
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 means the 404 has no body, so every request to this server fails at once.
        server.createContext("/", exchange -> exchange.sendResponseHeaders(404, -1));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The reply's expiration date is what menuKeyOpensSettingsDialog expects to see in the
        // dialog.
        ActivationManager.activation = new Gson().fromJson("{\"result\":1,\"playlist\":[\"" + base + "/a.m3u\"],"
                + "\"expirationDate\":\"2099-12-31\"}", ServerConfig.class);
        Channel channel = new Channel("News One", base + "/stream", "News", "", "", false);
        channel.id = 1;
        LinkedHashMap<String, ArrayList<Channel>> groups = new LinkedHashMap<>();
        groups.put("All Channels", new ArrayList<>(Arrays.asList(channel)));
        ActivationManager.activation.channelGroups = groups;
        // These static flags otherwise keep their values from one test to the next.
        SettingsDialogHandler.debugInfoShown = false;
        SettingsDialogHandler.preActivated = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Unlike SearchMenuTest, one pass over the main looper is enough here, as no background
     * threads are waited for.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PreferenceFragmentCompat shown(SettingsActivity activity, String tag) {
        // Runs pending work first, so a fragment added by a click is committed before it is looked
        // up by tag.
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Presses D-pad right on the slider of the fragment's only slider row. */
    static void slideRight(PreferenceFragmentCompat fragment) {
        // Every visible row holding a seekbar gets the key, which acts on one slider only when the
        // screen has a single one.
        for (int i = 0; i < fragment.getListView().getChildCount(); i++) {
            View seekBar = fragment.getListView().getChildAt(i).findViewById(R.id.seekbar);
            if (seekBar != null) {
                seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            }
        }
    }

    // Each preference under the key and type the code reads; changes reach the player at
    // its next resume; the nested TV guide screen opens and Back returns.
    @Test
    public void settingsScreenChangesReachThePlayer() {
        ActivityController<PlayerActivity> playerController = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity player = playerController.get();
        // With nothing stored, aspect ratio 0 gives the FILL resize mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((PlayerView) player.findViewById(R.id.playerView)).getResizeMode());
        // The player is paused and stopped so that restart().resume() later goes through the
        // resume path that reads the changed settings.
        playerController.pause().stop();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = shown(activity, "settings_fragment");
        assertFalse(((CheckBoxPreference) main.findPreference("view_mode_grid")).isChecked());
        assertTrue(((CheckBoxPreference) main.findPreference("show_epg_in_list_view")).isChecked());
        CheckBoxPreference hdmi = (CheckBoxPreference) main.findPreference("hdmi_events");
        assertTrue(hdmi.isChecked());
        assertTrue(main.findPreference("buffer_time") instanceof EpgSeekBarPreference);
        // Opening the screen stores the slider's default of 2500 as an int.
        assertEquals(2500, prefs.getInt("buffer_time", 0));
        hdmi.performClick();
        ((ListPreference) main.findPreference("aspect_ratio")).setValue("1");
        // One step right takes the buffer time from 2500 to 3000, as the player later reports.
        slideRight(main);

        main.findPreference("tv_guide_screen").performClick();
        PreferenceFragmentCompat guide = shown(activity, "tv_guide_screen");
        // The guide screen has no buffer_time row, so its only slider is the time shift, which one
        // step right sets to one hour.
        assertNull(guide.findPreference("buffer_time"));
        slideRight(guide);
        activity.onBackPressed();
        // Back must return to the same main fragment instance and make it visible, not create a
        // new one.
        assertSame(main, shown(activity, "settings_fragment"));
        assertTrue(main.isVisible());

        playerController.restart().resume();
        // Aspect value "1" gives FIT, and the other values changed above reach the player on
        // resume.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((PlayerView) player.findViewById(R.id.playerView)).getResizeMode());
        assertEquals(3000, player.prefs.getBufferTime());
        assertFalse(player.prefs.isHdmiEventsEnabled());
        assertEquals(TimeUnit.HOURS.toMillis(1), EpgRepository.getTimeShift());
    }

    // The clear-cache entry asks first; Cancel keeps the cached playlists, OK deletes them.
    @Test
    public void confirmationClearsCachedPlaylists() throws Exception {
        File cache = new File(context.getFilesDir(), "playlist_cache_fst.zl");
        File staged = new File(context.getFilesDir(), "staged_playlist_cache_fst.zl");
        // createNewFile returns true only when the file did not exist, so both files start out
        // present.
        assertTrue(cache.createNewFile() && staged.createNewFile());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shown(activity, "settings_fragment").findPreference("tv_guide_screen").performClick();
        PreferenceHostFragment guide = (PreferenceHostFragment) shown(activity, "tv_guide_screen");

        // Cancel runs before OK on purpose: once OK has deleted the files, a Cancel check that
        // they still exist would fail.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            guide.findPreference("clear_playlist_cache").performClick();
            idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmation_dialog");
            // The guide fragment remembers the preference that opened the confirmation.
            assertSame(guide.confirmationPreference, guide.findPreference("clear_playlist_cache"));
            ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
            idle();
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, cache.exists());
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, staged.exists());
        }
    }

    static Dialog openSettingsDialog(PlayerActivity player) {
        // onKeyDown is called directly and must report MENU as handled.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        return ShadowDialog.getLatestDialog();
    }

    // MENU opens the settings dialog with the code and expiry; auto-start is saved, the
    // debug box shows and hides the overlay; Cancel closes.
    @Test
    public void menuKeyOpensSettingsDialog() {
        // The code is stored before the player is created, so the dialog shows it.
        prefs.edit().putString("activation_code", "1234567890").commit();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Dialog dialog = openSettingsDialog(player);
        assertEquals("1234567890", ((TextView) dialog.findViewById(R.id.settingsDialogActivationCode)).getText().toString());
        assertEquals("2099-12-31", ((TextView) dialog.findViewById(R.id.settingsDialogExpirationDate)).getText().toString());
        // The checkbox writes auto_start at once, without any confirm button.
        dialog.findViewById(R.id.autoStarCheckBox).performClick();
        assertTrue(prefs.getBoolean("auto_start", false));

        CheckBox debug = (CheckBox) dialog.findViewById(R.id.displayDebugInfoCheckBox);
        debug.performClick();
        assertEquals(View.VISIBLE, player.debugText.getVisibility());
        // Showing the overlay starts the debug helper, and hiding it stops the helper and clears
        // debugInfoShown.
        assertTrue(player.debugInfoHelper.started);
        debug.performClick();
        assertEquals(View.GONE, player.debugText.getVisibility());
        assertFalse(player.debugInfoHelper.started);
        assertFalse(SettingsDialogHandler.debugInfoShown);

        dialog.findViewById(R.id.settingsDialogCancelButton).performClick();
        assertFalse(dialog.isShowing());
        // Reopening builds a new dialog whose auto-start box is restored from the stored value.
        assertTrue(openSettingsDialog(player).isShowing());
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.autoStarCheckBox)).isChecked());
    }

    // The overlay shows the player's state, zap time, error state and last event, is
    // refreshed every second while shown and no more once hidden.
    @Test
    public void debugOverlayUpdatesWhileShown() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        CheckBox debug = (CheckBox) openSettingsDialog(player).findViewById(R.id.displayDebugInfoCheckBox);
        debug.performClick();
        String text = player.debugText.getText().toString();
        // The message parameter prints the whole overlay text if the check fails.
        assertTrue(text, text.startsWith("playWhenReady:true playbackState:"));
        assertTrue(text, text.contains("zap:0.00s error: event:"));

        player.errorStateName = "SourceError";
        player.playbackEvent = "ENDED";
        // Advancing Robolectric's clock by one second lets the overlay's periodic refresh pick up
        // the two fields set above.
        SystemClock.sleep(1000);
        idle();
        assertTrue(player.debugText.getText().toString().endsWith("error:SourceError event:ENDED"));

        debug.performClick();
        player.errorStateName = "Recovering";
        // A second has passed after hiding, yet "Recovering" must not appear, so the refresh has
        // stopped.
        SystemClock.sleep(1000);
        idle();
        assertFalse(player.debugText.getText().toString().contains("Recovering"));
    }

    // Preference rules: defaults when nothing is stored; a value of the wrong type falls back to the
    // default for the buffer time and time shift, while a non-numeric aspect ratio throws.
    @Test
    public void preferenceDefaultsAndWrongTypes() {
        // A fresh AppPreferences over the empty default store gives every default: 2500, 0, 0,
        // true and "N/A".
        AppPreferences appPrefs = new AppPreferences(context);
        assertEquals(2500, appPrefs.getBufferTime());
        assertEquals(0, appPrefs.getAspectRatio());
        assertEquals(0, appPrefs.getEpgTimeShiftMillis());
        assertTrue(appPrefs.isHdmiEventsEnabled());
        assertEquals("N/A", appPrefs.getActivationCode());

        prefs.edit().putInt("epg_time_shift", -2).commit();
        // The stored int is hours, so -2 becomes minus two hours in milliseconds.
        assertEquals(-TimeUnit.HOURS.toMillis(2), appPrefs.getEpgTimeShiftMillis());

        // Strings where ints are read: buffer time and time shift fall back to 2500 and 0, while
        // aspect ratio is parsed from a string and "wide" throws.
        prefs.edit().putString("buffer_time", "3000").putString("epg_time_shift", "2").putString("aspect_ratio", "wide").commit();
        assertEquals(2500, appPrefs.getBufferTime());
        assertEquals(0, appPrefs.getEpgTimeShiftMillis());
        assertThrows(NumberFormatException.class, appPrefs::getAspectRatio);
    }
}
