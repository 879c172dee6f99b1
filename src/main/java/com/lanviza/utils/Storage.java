/*
 * Keeps crash reports as JSON files under a directory path given at construction. saveCrash writes
 * one file per crash, named with the "lanviza-stacktrace" prefix, and readCrashes lists the files
 * that carry that prefix. With a null path, saving and reading both return null.
 */
package com.lanviza.utils;

import android.util.Log;

import com.lanviza.Config;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Storage {

    private String path;

    public Storage(String path) {
        this.path = path;
    }

    public File[] readCrashes() {
        Log.v(Config.TAG, "Absolute path: " + path);
        if (path != null) {
            try {
                File stacktraces = new File(path + "/");
                // The filter prefix must match the prefix saveCrash uses, or saved crashes will
                // not be found here.
                File[] traceFiles = stacktraces.listFiles(new PrefixFilenameFilter("lanviza-stacktrace"));

                if (traceFiles != null && traceFiles.length > 0) {
                    Log.d(Config.TAG, "Found " + traceFiles.length + " traces");
                    return traceFiles;
                } else {
                    Log.d(Config.TAG, "No previous stack traces found");
                }

            } catch (Exception ex) {
                Log.d(Config.TAG, "Can't send old exceptions", ex);
            }
        }

        // Null stands for no path, no matching files, or a listing error.
        return null;
    }

    /**
     * Returns the file the crash was written to, or null without a path.
     */
    public File saveCrash(String sessionToken, JSONObject data) {
        if (path != null) {
            // Name is "<path>/lanviza-stacktrace.<token or anonymous>.<millis>"; the timestamp
            // keeps repeated crashes in one session apart.
            final String filename = Strings.clean(path + "/" + "lanviza-stacktrace" + "." + (sessionToken != null ? sessionToken : "anonymous") + "." + System.currentTimeMillis());
            final File f = new File(filename);

            try {
                JSONObject obj = new JSONObject();
                // With a null token, org.json's put removes the key, so the saved object then
                // holds only "data".
                obj.put("sessionToken", sessionToken);
                obj.put("data", data);

                FileUtils.writeEntireFileSafely(f, obj.toString().getBytes());
                Log.i(Config.TAG, "Saved stack trace to " + Strings.clean(f.getAbsolutePath()));
            } catch (JSONException ex) {
                Log.d(Config.TAG, "JSONException: saving crash to disk is failed");
            }
            // The File is returned even when building the JSON failed, in which case nothing may
            // have been written to it.
            return f;
        }
        return null;
    }

}
