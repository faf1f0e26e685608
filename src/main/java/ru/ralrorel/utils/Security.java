/*
 * Hashes a string to 64 hex characters. SHA-256 and UTF-8 are required on every Java platform, so
 * the checked exceptions are rethrown as unchecked.
 */
package ru.ralrorel.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash the server checks in the token handshake (device id + rand) and in the SMS sign-in
 * (token + phone + code): SHA-256 of the UTF-8 text, as lower-case hex.
 */
public class Security {

    public static String getHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff drops the sign, so byte -1 prints as ff, and %02x pads to two digits,
                // so 10 prints as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
