/*
 * Plain holder of host, username, password and stream id strings.
 */
package com.pa.solvavia.data.reader.playlist;

public final class Credentials {
    String host;
    String password;
    String streamId;
    String username;
}
