/*
 * A dialog preference whose only action is in setConfirmed: true clears the cached playlists
 * through PlaylistStorage, and false changes nothing. It stores no value of its own.
 */
package com.pa.solvavia.ui.components;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.pa.solvavia.data.PlaylistStorage;

/** Asks before clearing the cached playlists; ConfirmationDialogFragment shows the question. */
public final class ConfirmationDialogPreference extends DialogPreference {

    public ConfirmationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConfirmed(boolean confirmed) {
        if (confirmed) {
            PlaylistStorage.clearCachedPlaylists(getContext());
        }
    }
}
