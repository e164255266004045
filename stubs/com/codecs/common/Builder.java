package com.codecs.common;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for an outside library that is not served. In the product it holds the activation
 * server's address and encodes the activation requests; this stand-in decodes no hidden string. It
 * gives the address set in the "solvavia.activation.url" system property (this machine's activation
 * stand-in, standin.ActivationServer, sets it) and sends and reads the messages as plain UTF-8 JSON.
 */
public class Builder {
    public static final String ADDRESS_PROPERTY = "solvavia.activation.url";

    public byte[] avCodecStream() {
        return System.getProperty(ADDRESS_PROPERTY, "").getBytes(StandardCharsets.UTF_8);
    }

    public byte[] createAvCodecContext(Context context, JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] avCodecAlloc(byte[] data) {
        return data;
    }
}
