/*
 * Records a crash in shared preferences and reports it during the next session. onCrash
 * synchronously writes a flag and the crash time. onStartNewSession reads the flag once, removes
 * it from preferences and caches the answer in memory. onStopSession sets the cached answer to
 * false. The crash time key is never removed, so lastSessionCrashedTime keeps returning the most
 * recent crash.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.modules.capture.BitmapAndViewNode;

public class LastCrashReporter extends LifecycleCallbacks {

    private static final String DID_LAST_SESSION_CRASH_KEY = "lanviza.didLastSessionCrash";
    private static final String LAST_SESSION_CRASH_TIME_KEY = "lanviza.lastSessionCrashedTime";

    /**
     * Null means the flag has not yet been read from preferences; any other value is returned as
     * it is until onCrash clears it or reset sets it to false.
     */
    private Boolean lastSessionCrashed = null;

    @Override
    public void onStartNewSession(Context context) {
        didLastSessionCrash(context);
    }

    @Override
    public void onStopSession() {
        reset();
    }

    @Override
    public void onCrash(Context context, BitmapAndViewNode bitmapAndViewNode) {

        if (context == null) {
            Log.d(Config.TAG, "onCrash: Context cannot be null");
        } else {
            // Clearing the cache makes the next didLastSessionCrash call read the flag just
            // written instead of an older cached answer.
            lastSessionCrashed = null;
            // commit writes synchronously, unlike apply, so both values are stored before the
            // crashing process goes on.
            fromContext(context).edit()
                    .putBoolean(DID_LAST_SESSION_CRASH_KEY, true)
                    .putLong(LAST_SESSION_CRASH_TIME_KEY, System.currentTimeMillis())
                    .commit();
        }
    }

    /**
     * Checks if the last running session ended with a crash.
     *
     * @param context Application context
     * @return True if the last running session ended with a crash,
     * otherwise False.
     */
    public boolean didLastSessionCrash(Context context) {

        boolean result = false;

        if (context == null) {
            Log.d(Config.TAG, "didLastSessionCrash: Context cannot be null");
        } else {
            // The flag is removed right after it is read, so a crash is reported for one session
            // only. For example, a crash stores true; the next start reads true and removes the
            // key, so calls in that session return true; after onStopSession every call returns
            // false without reading preferences.
            if (lastSessionCrashed == null) {
                SharedPreferences prefs = fromContext(context);
                lastSessionCrashed = prefs.getBoolean(DID_LAST_SESSION_CRASH_KEY, false);
                prefs.edit().remove(DID_LAST_SESSION_CRASH_KEY).apply();
            }

            result = lastSessionCrashed;
        }

        return result;
    }

    /**
     * Gives epoch milliseconds of the last recorded crash, or -1 when none was stored or the
     * context is null.
     */
    public long lastSessionCrashedTime(Context context) {
        long result = -1L;

        if (context == null) {
            Log.d(Config.TAG, "lastSessionCrashedTime: Context cannot be null");
        } else {
            SharedPreferences prefs = fromContext(context);
            result = prefs.getLong(LAST_SESSION_CRASH_TIME_KEY, -1);
        }

        return result;
    }

    /**
     * Sets false rather than null, so later calls return false without rereading preferences.
     */
    public void reset() {
        lastSessionCrashed = false;
    }

    /**
     * The application context is used so that the same preferences file is opened whatever context
     * is passed.
     */
    private SharedPreferences fromContext(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
    }
}
