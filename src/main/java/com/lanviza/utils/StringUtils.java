/*
 * Provides string helpers for joining collections, URL encoding and decoding, hex formatting of
 * byte arrays and email validation. The colon-separated hex format builds on toHexString and is
 * used for package signature fingerprints.
 */
package com.lanviza.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtils {

    public static String implode(Collection<String> input) {
        return implode(input, Character.valueOf(','));
    }

    /**
     * A null glue joins the items with no separator, e.g. ["a","b"] gives "ab"; with ',' it gives
     * "a,b".
     */
    public static String implode(Collection<String> input, Character glue) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String item : input) {
            if (!first && glue != null) {
                result.append(glue);
            }
            result.append(item);
            first = false;
        }
        return result.toString();
    }

    public static String implode(String[] input) {
        return implode(Arrays.asList(input));
    }

    public static String implode(String[] input, Character glue) {
        return implode(Arrays.asList(input), glue);
    }

    public static String urlEncode(String value) {
        String encoded = null;
        try {
            encoded = java.net.URLEncoder.encode(value, "UTF-8");
        } catch (Throwable ex) {
        }
        // Null signals an encoding failure.
        return encoded;
    }

    public static String decodeUrl(String url) {
        try {
            // Turns "\xNN" escapes into "%NN" before decoding, so "a\x20b" becomes "a%20b" and
            // then "a b". On any failure the input is returned unchanged.
            url = java.net.URLDecoder.decode(url.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1"), "UTF-8");
        } catch (Exception e) {
        }
        return url;
    }

    public static String toHexString(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving a
            // zero-padded pair: 0x0A gives 266, "10a", "0a".
            hexString.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    public static String toColonSeparatedHexString(byte[] bytes) {
        String sig = toHexString(bytes);
        // Each pair of hex digits gets one colon, so 2n hex characters need 3n slots; the trailing
        // colon is dropped on return. For {0x0A, 0xFF}: "0aff", then "0a:ff:", then "0a:ff".
        char[] sigChars = new char[sig.length() + sig.length() / 2];
        int sigIndex = 0;
        for (int i = 0; i < sig.length(); i += 2) {
            sigChars[sigIndex++] = sig.charAt(i);
            sigChars[sigIndex++] = sig.charAt(i + 1);
            sigChars[sigIndex++] = ':';
        }
        return new String(sigChars, 0, sigChars.length - 1);
    }

    public static String toString(List list) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : list) {
            if (!first) sb.append(",");
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }

    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // Null or empty input is rejected first; anything else must fully match Android's
            // EMAIL_ADDRESS pattern.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
