package com.pa.solvavia.support;

/**
 * Stand-in for the product's decryptor of its hidden token: it decodes nothing and holds no key,
 * it hands back the bytes of what it is given.
 */
public final class Decryptor {
    public byte[] decrypt(String data) {
        // getBytes() encodes with the platform's default charset.
        return data.getBytes();
    }
}
