package com.pa.solvavia.data.reader.playlist;

import android.os.AsyncTask;

import com.pa.solvavia.data.ChannelIndex;
import com.pa.solvavia.util.TaskResult;

import okio.BufferedSource;

/**
 * Runs playlist parsing off the main thread and reports the outcome back on the main thread.
 */
public final class ParseTask extends AsyncTask {
    private ParseCallback listener;
    private PlaylistLoader loader;
    private String requestUrl;
    private int playlistIndex = 0;

    /**
     * playlistIndex is the position of the URL in the input list, used to pick its user agent.
     */
    public ParseTask(PlaylistLoader loader, ParseCallback listener, int playlistIndex, String requestUrl) {
        this.listener = listener;
        this.loader = loader;
        this.playlistIndex = playlistIndex;
        this.requestUrl = requestUrl;
    }

    /**
     * Any exception from parsing is wrapped in the TaskResult instead of thrown, so the callback
     * always runs.
     */
    private TaskResult<ChannelIndex> parse(BufferedSource... sources) {
        try {
            return new TaskResult<>(this.loader.parsePlaylists(sources, this.playlistIndex));
        } catch (Exception e) {
            return new TaskResult<>(e);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return parse((BufferedSource[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        TaskResult outcome = (TaskResult) result;
        this.listener.onParsed(outcome, this.requestUrl);
    }
}
