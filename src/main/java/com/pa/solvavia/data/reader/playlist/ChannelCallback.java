/*
 * Receives each channel entry as the playlist parser reads it.
 */
package com.pa.solvavia.data.reader.playlist;

public interface ChannelCallback {
    void onChannel(RawChannel rawChannel);
}
