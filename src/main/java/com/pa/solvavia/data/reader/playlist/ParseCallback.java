package com.pa.solvavia.data.reader.playlist;

import com.pa.solvavia.data.PlaylistResult;
import com.pa.solvavia.util.Outcome;

/**
 * Receives a parse outcome on the main thread together with the URL it came from.
 */
interface ParseCallback {
    void onParsed(Outcome<PlaylistResult> outcome, String url);
}
