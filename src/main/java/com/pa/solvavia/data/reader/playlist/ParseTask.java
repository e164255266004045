package com.pa.solvavia.data.reader.playlist;

import android.os.AsyncTask;

import com.pa.solvavia.data.PlaylistResult;
import com.pa.solvavia.util.Outcome;

import stream.InputSource;

/**
 * Runs playlist parsing off the main thread and reports the outcome back on the main thread.
 */
public final class ParseTask extends AsyncTask {
    private ParseCallback listener;
    private PlaylistLoader loader;
    private String requestUrl;
    private int pageIndex = 0;

    /**
     * pageIndex is the position of the URL in the input list, used to pick its user agent.
     */
    public ParseTask(PlaylistLoader loader, ParseCallback listener, int pageIndex, String requestUrl) {
        this.listener = listener;
        this.loader = loader;
        this.pageIndex = pageIndex;
        this.requestUrl = requestUrl;
    }

    /**
     * Any exception from parsing is wrapped in the Outcome instead of thrown, so the callback
     * always runs.
     */
    private Outcome<PlaylistResult> parse(InputSource... sources) {
        try {
            return new Outcome<>(this.loader.parsePlaylists(sources, this.pageIndex));
        } catch (Exception e) {
            return new Outcome<>(e);
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return parse((InputSource[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Outcome outcome = (Outcome) result;
        new StringBuilder("Request parsing completed ").append(this.requestUrl);
        this.listener.onParsed(outcome, this.requestUrl);
    }
}
