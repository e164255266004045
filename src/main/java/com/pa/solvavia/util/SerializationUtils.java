/*
 * Encodes bytes as letters and decodes them back into a Java object. toHex maps each byte to two
 * letters, and deserializeFromHex reverses that before reading the bytes with Java serialization.
 */
package com.pa.solvavia.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class SerializationUtils {
    /**
     * Inverse of toHex: each letter pair gives one byte, so the input must have even length or
     * charAt throws. Example: "dm" gives ('d'-'a')<<4 = 48 plus 'm'-'a' = 12, which is 60.
     */
    private static byte[] fromHex(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for(int i = 0; i < hexString.length(); i+=2) {
            char c = hexString.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = hexString.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }

    public static Object deserializeFromHex(String hexString) throws IOException, ClassNotFoundException {
        Object obj = null;
        // Null or empty input returns null without reading anything.
        if(hexString != null && hexString.length() != 0) {
            ByteArrayInputStream stream = new ByteArrayInputStream(fromHex(hexString));
            ObjectInputStream ois = new ObjectInputStream(stream);
            obj = ois.readObject();
        }

        return obj;
    }

    public static String toHex(byte[] buffer) {
        final StringBuffer buf = new StringBuffer();
        // Each byte becomes two letters 'a'..'p', high nibble first
        for (int i = 0; i < buffer.length; i++) {
            buf.append((char) ('a' + ((buffer[i] >> 4) & 0x0F)));
            buf.append((char) ('a' + (buffer[i] & 0x0F)));
        }
        return buf.toString();
    }
}
