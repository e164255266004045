/*
 * Receives a ParseTask outcome, success or error, with its request URL.
 */
package com.pa.solvavia.data.reader.playlist;

import com.pa.solvavia.data.ChannelIndex;
import com.pa.solvavia.util.TaskResult;

interface ParseCallback {
    void onParsed(TaskResult<ChannelIndex> outcome, String url);
}
