/*
 * Callbacks for an EPG load: a running channel count while parsing, then the final task result.
 */
package com.solvavia.data.reader.epg;

import com.pa.solvavia.util.TaskResult;

public interface EpgLoadListener {

    void onProgress(int numEpgChannels);

    void onResult(TaskResult result);
}
