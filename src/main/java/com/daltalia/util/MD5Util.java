/*
 * Computes an MD5 digest of a string's UTF-8 bytes and returns it as hex text.
 */
package com.daltalia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /** The MD5 of s's UTF-8 bytes as 32 lower-case hex digits. */
    public static String getMD5String(String s) {
        try {
            // MD5 and UTF-8 are both required on every Java platform, so the two catches below
            // wrap only exceptions that cannot occur in practice, and callers need no checked
            // handling.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0..255, so each byte gives exactly two
                // digits, e.g. -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
