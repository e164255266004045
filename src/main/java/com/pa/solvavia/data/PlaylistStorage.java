/*
 * Persists app data on the device. String settings go into the default shared preferences, and
 * cached objects go into private files through FST serialization. Saving writes a staged copy
 * named "staged_" plus the target, syncs it, then swaps it in by rename. Loading reads a file back
 * and returns null on read failure. Errors are mostly swallowed, so callers see "", false or null
 * rather than exceptions.
 */
package com.pa.solvavia.data;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.pa.solvavia.data.reader.ProviderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public final class PlaylistStorage {
    public static void savePreference(final Context context, final String key, final String value) {
        try {
            // apply writes in the background, so the value is visible in memory at once but may
            // not be on disk yet.
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(key, value).apply();
        } catch (Exception e) {
            // Do nothing
        }
    }

    public static String loadPreference(final Context context, final String key) {
        String value = "";
        try {
            // A missing key and any failure both yield "".
            value = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(key, "");
        } catch (Exception e) {
            // Do nothing
        }
        return value;
    }

    /**
     * Removes both the finished cache file and any staged copy left by an interrupted save.
     */
    public static void clearCachedPlaylists(final Context context) {
        deleteCacheFile(context, "staged_playlist_cache_fst.zl");
        deleteCacheFile(context, "playlist_cache_fst.zl");
    }

    private static void deleteCacheFile(final Context context, final String filename) {
        try {
            context.deleteFile(filename);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Returns false on an I/O error, otherwise whether the rename succeeded; exception types other
     * than IOException are not caught here.
     */
    public static Boolean saveObjectAtomically(final Activity mActivity, final Object newCache, final String target) {
        FSTObjectOutput out = null;

        try {
            String fileName = "staged_" + target;
            // Clears a leftover staged file from an earlier attempt before writing.
            deleteCacheFile(mActivity, fileName);
            FileOutputStream fos = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
            out = new FSTObjectOutput(fos);
            out.writeObject(newCache);
            // Asks the file system to commit the stream's data before the rename step.
            fos.getFD().sync();
            out.close();

            File stagedFile = mActivity.getFileStreamPath(fileName);
            // The old target is deleted only after the staged copy has been written, so a failed
            // write leaves the previous target in place.
            deleteCacheFile(mActivity, target);
            return stagedFile.renameTo(mActivity.getFileStreamPath(target));
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Returns null if the file is absent, unreadable or holds an unknown class; the caller must
     * check the type of what comes back.
     */
    public static Object loadObject(final Activity activity, final String filename){
        FSTObjectInput in = null;
        Object object = null;

        try {
            FileInputStream fis = activity.getApplicationContext().openFileInput(filename);
            in = new FSTObjectInput(fis);
            object = in.readObject();
        } catch (FileNotFoundException e) {
            // Do nothing
        } catch(IOException e) {
            // Do nothing
        } catch(ClassNotFoundException e) {
            // Do nothing
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                // Do nothing
            }
        }

        return object;
    }

    @SuppressWarnings("serial")
    public static final class PlaylistCacheEntry implements Serializable {
        public ChannelIndex index;
        public int channelCount;
        public int groupCount;
        public ArrayList<ProviderException> errors;

        public PlaylistCacheEntry(final ChannelIndex index, final int channels, final int groups, final ArrayList<ProviderException> errors)
        {
            this.index = index;
            this.channelCount = channels;
            this.groupCount = groups;
            this.errors = errors;
        }
    }
}
