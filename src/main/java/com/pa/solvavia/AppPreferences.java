/*
 * Wraps the app's default SharedPreferences with typed getters that supply defaults, and with an
 * inner editor that stages writes until they are committed. Several keys come from string
 * resources, so the context passed in must stay usable for later getter calls, not only during
 * construction. Writes go through edit(), which hands out a fresh PreferencesEditor bound to the
 * same preferences, and its commit() ends that editor's life.
 */
package com.pa.solvavia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.ui.components.EpgSeekBarPreference;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AppPreferences {
    /**
     * Static, so each new AppPreferences overwrites it with the resolved resource string; it reads
     * as null until the first instance is built.
     */
    public static String viewModeGridKey;
    public SharedPreferences prefs;
    protected Context context;

    public AppPreferences(Context context) {
        this.context = context;
        viewModeGridKey = context.getString(R.string.pref_viewModeGrid);
        // The application context is used, so the same default preferences file is opened
        // whichever context was passed in.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
    }

    public final boolean isHdmiEventsEnabled() {
        return this.prefs.getBoolean("hdmi_events", true);
    }

    public final int getBufferTime() {
        int value = 2500;
        try {
            // A stored value of another type makes getInt throw; the catch then keeps the 2500
            // default.
            value = this.prefs.getInt(this.context.getString(R.string.pref_bufferTime), 2500);
        } catch (Exception ignored) {
        }
        return value;
    }

    public static String getAppName() {
        // The activation's display name is used when an activation exists and the name is
        // non-empty; otherwise a fixed formatted fallback name is returned.
        if (ActivationManager.activation != null && !TextUtils.isEmpty(ActivationManager.activation.getDisplayName())) {
            return ActivationManager.activation.getDisplayName();
        }
        return String.format(Locale.US, "NEXTIPTV CWB %s (%d)", "1.0.0", Integer.valueOf(2));
    }

    public final int getAspectRatio() {
        // The ratio is stored as a string, so it is parsed here; with no entry the default "0"
        // gives 0.
        return Integer.valueOf(this.prefs.getString(this.context.getString(R.string.pref_aspectRatio), "0"));
    }

    public final long getEpgTimeShiftMillis() {
        long millis = 0;
        try {
            int epgShift = this.prefs.getInt(this.context.getString(R.string.pref_epgTimeShift), 0);
            // The stored seek-bar value is converted to minutes before it is scaled to
            // milliseconds; any failure along the way yields 0.
            epgShift = EpgSeekBarPreference.toMinutes(epgShift);
            millis = TimeUnit.MINUTES.toMillis(epgShift);
        } catch (Exception ignored) {
        }
        return millis;
    }

    public final String getActivationCode() {
        return this.prefs.getString("activation_code", "N/A");
    }

    public final int getChannelNumber() {
        return this.prefs.getInt("channel_number", 0);
    }

    public final PreferencesEditor edit() {
        return new PreferencesEditor();
    }

    public final class PreferencesEditor {
        SharedPreferences.Editor editor;

        private PreferencesEditor() {
            this.editor = AppPreferences.this.prefs.edit();
        }

        /**
         * With commit true the write is committed at once, and the editor stays usable afterwards.
         */
        public final PreferencesEditor setSerializedFavoritesNames(String serializedFavoritesNames, boolean commit) {
            this.putString("serialized_favorites_names", serializedFavoritesNames, commit);
            return this;
        }

        public final PreferencesEditor setChannelNumber(int channelNumber) {
            // Only staged on the editor; nothing is written until commit() is called.
            this.editor.putInt("channel_number", channelNumber);
            return this;
        }

        public final PreferencesEditor setCurrentGroup(String requestedGroupName) {
            this.putString("current_group", requestedGroupName, false);
            return this;
        }

        final void putString(String key, String value, boolean commit) {
            this.editor.putString(key, value);
            if (commit) {
                this.editor.commit();
            }
        }

        public final boolean commit() {
            boolean committed = this.editor.commit();
            // The editor is dropped, so this PreferencesEditor cannot be used again; call edit()
            // to get a new one.
            this.editor = null;
            return committed;
        }
    }
}
