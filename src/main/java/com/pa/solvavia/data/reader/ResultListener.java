package com.pa.solvavia.data.reader;

import com.pa.solvavia.data.ChannelIndex;

import java.util.ArrayList;

public interface ResultListener {
    void onError(ArrayList<ProviderException> errors);

    /**
     * Called once all queued requests are handled; fromCache is always false from PlaylistLoader and
     * errors may be non-empty even on success.
     */
    void onResult(ChannelIndex playlistResult, int successCount, int failedCount, ArrayList<ProviderException> errors, boolean publish, boolean fromCache);
}
