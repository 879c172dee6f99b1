/*
 * Drops known noisy log lines: accept returns false to discard a line and true to keep it,
 * deciding by exact tag, by body patterns for the System.out tag, and by body patterns that apply
 * to any tag.
 */
package com.lanviza.modules.logs;

import com.lanviza.LanviZa;

public class RedundantLogsFilter implements LanviZa.LogEventFilter {

    private static final String TAG_MEMMALLOC = "memmalloc";
    private static final String TAG_DALVIKVM = "dalvikvm";
    private static final String TAG_NATIVE_CRYPTO = "NativeCrypto";
    private static final String TAG_LIBC = "libc";
    private static final String TAG_LIBC_NETBSD = "libc-netbsd";

    private static final String TAG_SYSTEM_OUT = "System.out";

    private static final String[] systemOutContains = {
            "(HTTPLog)-Static: isSBSettingEnabled",
            "(ApacheHTTPLog):isShipBuild",
            "(ApacheHTTPLog):isSBSettingEnabled",
            "(ApacheHTTPLog):getDebugLevel",
            "(ApacheHTTPLog):Smart Bonding Setting is"
    };

    private static final String []systemOutEndsWith = {
            "calls detatch()"
    };

    private static final String []systemOutEquals = {
            "propertyValue:false"
    };

    @Override
    public boolean accept(String level, String tag, String body) {
        // These are exact tag matches only, so "libc-netbsd" is not caught by the "libc" test and
        // is handled further down.
        if (tag.equals(TAG_DALVIKVM) || tag.equals(TAG_LIBC) || tag.equals(TAG_MEMMALLOC)) {
            return false;
        }

        if (tag.equals(TAG_NATIVE_CRYPTO) || tag.equals("TS_DISCARD_TEST")) {
            return false;
        }

        // For System.out the body is checked by exact match, then by suffix, then by substring;
        // the first hit discards the line.
        if (tag.equals(TAG_SYSTEM_OUT)) {
            // system out tags that need to be discarded
            for (String equalsFilter : systemOutEquals) {
                if (body.equals(equalsFilter))
                    return false;
            }

            for (String endsWithFilter : systemOutEndsWith) {
                if (body.endsWith(endsWithFilter))
                    return false;
            }
            for (String containsFilter : systemOutContains) {
                if (body.contains(containsFilter))
                    return false;
            }
        }

        // These two body checks apply whatever the tag.
        if (body.endsWith("get result from proxy >>") ||
                body.equals("RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor")) {
            return false;
        }

        // libc-netbsd lines are dropped only when the body starts with "[getaddrinfo]:"; other
        // libc-netbsd lines are kept.
        if (tag.equals(TAG_LIBC_NETBSD) && body.startsWith("[getaddrinfo]:")) {
            return false;
        }

        return true;
    }
}
