/*
 * Process-wide EPG state kept in static fields. load starts one EpgLoader task on the shared
 * thread pool and records its outcome for later reads. When the task finishes, a registered
 * LoadListener receives progress and the failure count; with no listener, the counts go into a
 * one-shot cache that getResult empties on read. getListing returns the parsed data, or falls back
 * to XmlTvParser's current data until a load has succeeded. Per-channel time offsets are read
 * through ChannelOffsets.
 */
package com.pa.solvavia.data;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pa.solvavia.AppPreferences;
import com.pa.solvavia.util.TaskResult;
import com.solvavia.data.reader.epg.EpgLoadListener;
import com.solvavia.data.reader.epg.EpgLoader;
import com.solvavia.data.reader.epg.XmlTvParser;

import java.net.URL;
import java.util.HashMap;

public final class EpgRepository {

    /**
     * Values keyed by name; each one is removed the first time getResult returns it.
     */
    private static HashMap<String, Object> cache = new HashMap<>();
    private static HashMap<String, Long> channelOffsets = new HashMap<>();
    public static long lastUpdate = 0;
    private static boolean active = false;
    private static XmlTvParser.EpgData parsedEpg;
    private static boolean loadStarted = false;
    private static boolean loadCompleted = false;
    private static LoadListener listener;
    private static long timeShift = 0;

    public EpgRepository() {
    }

    public static HashMap getChannelOffsets() {
        return channelOffsets;
    }

    public static boolean isStarted() {
        return loadStarted;
    }

    public static void setLoadListener(LoadListener listener) {
        EpgRepository.listener = listener;
    }

    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            // Any failure reading preferences yields an empty id.
            deviceId = new AppPreferences(context).getActivationCode();
        } catch (Exception e) {

        }
        return deviceId;
    }

    public static String getEpgUrl() {
        String result = "";
        try {
            // Reads the activation's expirationDate; any exception, such as a missing activation,
            // yields "".
            result = ActivationManager.activation.expirationDate;
        } catch (Exception e) {

        }
        return result;
    }

    public static void setLastUpdate(long time) {
        lastUpdate = time;
    }

    public static long getLastUpdate() {
        return lastUpdate;
    }

    public static boolean isLoading() {
        // True only between load being called and its result arriving.
        return loadStarted && !loadCompleted;
    }

    public static XmlTvParser.EpgData getListing() {
        return parsedEpg == null ? XmlTvParser.currentData() : parsedEpg;
    }

    public static boolean isEpgAvailable() {
        return parsedEpg != null;
    }

    public static void setTimeShift(long millis) {
        timeShift = millis;
    }

    public static long getTimeShift() {
        return timeShift;
    }


    public static void storeValue(String variable, Object value) {
        cache.put(variable, value);
    }

    /**
     * One-shot read: a found value is removed, so a second call with the same name returns null.
     */
    public static Object getResult(String variable) {
        Object obj = cache.get(variable);
        if (obj != null) {
            cache.remove(variable);
        }
        return obj;
    }

    public static void load(URL[] urls, Context context) {
        try {
            // Set before the loader is built, so isStarted and isLoading already report the load
            // while it runs.
            loadStarted = true;
            EpgLoader loader = new EpgLoader(new EpgLoadListener() {
                @Override
                public void onResult(final TaskResult result) {
                    loadCompleted = true;
                    // Only a result with at least one completed task replaces parsedEpg. A load
                    // where every task failed therefore keeps earlier data, and getListing keeps
                    // its fallback.
                    if(result.completedTasks > 0)
                        parsedEpg = (XmlTvParser.EpgData) result.value;
                    // The listener is read when the result arrives, so one set after load was
                    // called still receives it.
                    if(listener != null)
                        listener.onCompleted(result.failedTasks);
                    else {
                        // Stored so a screen that registers later can still pick up the counts
                        // through getResult.
                        storeValue("epgResultCompleted", result.completedTasks);
                        storeValue("epgResultFailedTasks", result.failedTasks);
                    }
                }

                @Override
                public void onProgress(final int progressCode) {
                    if(listener != null)
                        listener.onProgress(progressCode);
                }
            });
            loader.context = context;
            // Runs on the shared thread pool rather than the serial default executor, so it does
            // not wait behind other AsyncTasks.
            loader.new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        } catch (Exception e) {
            // Do nothing
        }
    }

    public interface LoadListener
    {
        public void onProgress(int progressCode);
        public void onCompleted(int failedTasks);
    }

    public static final class ChannelOffsets {
        public static long getOffsetMillis(String epgChannelId) {
            // Returns 0 for a null or empty id, or for an id with no stored offset.
            return !TextUtils.isEmpty(epgChannelId) && getChannelOffsets().get(epgChannelId) != null ? ((Long) getChannelOffsets().get(epgChannelId)).longValue() : 0L;

        }
    }
}
