/*
 * Turns a phrase into the SHA-256 digest of its UTF-8 bytes and writes it as 64 lower-case hex
 * characters; CacheManager names its files this way.
 */
package com.talbevan.android.meetserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A digest of a phrase, written as lower-case hex.
 */
public class Hash {

    private final byte[] digest;

    public Hash(String phrase) {
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String asHex() {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask drops sign extension: byte -1 gives 15 and 15, so "ff".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
