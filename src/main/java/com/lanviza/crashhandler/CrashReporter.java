/*
 * Uploads crash reports through a RestClient and saves each crash to storage first, so the crash
 * outlives a failed upload. uploadStackTrace saves and sends one crash, and uploadStackTraces
 * resends every saved crash file. RemoveFileUponSuccess deletes a saved file only when its upload
 * succeeds, so files that remain are tried again on the next uploadStackTraces call.
 */
package com.lanviza.crashhandler;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.Storage;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CrashReporter {
    private final RestClient appClient;
    private Storage storage;

    public CrashReporter(RestClient appClient, String filesDirPath) {
        this.appClient = appClient;
        this.storage = new Storage(filesDirPath);
    }

    public void uploadStackTraces() {

        File[] crashes = storage.readCrashes();

        // A null array from storage ends the call with nothing sent.
        if (null == crashes) {
            return;
        }

        for (File f : crashes) {
            try {
                Log.v(Config.TAG, "Sending " + f.getName());
                String fileContents = FileUtils.readEntireFile(f);

                // The contents hold the session token, which stays out of the log.
                Log.d(Config.TAG, "Read " + fileContents.length() + " characters from " + Strings.clean(f.getName()));

                // The code expects a JSON object with a data field and, for a crash tied to a
                // session, a sessionToken field.
                final JSONObject data = new JSONObject(fileContents);

                if (!data.has("sessionToken")) {
                    Log.d(Config.TAG, "Sending anonymous crash report from " + Strings.clean(f.getName()));
                    JSONObject crashData = data.getJSONObject("data");

                    // With no token, data is read as an object, and each of its keys is copied
                    // with its string value into form params.
                    Iterator<String> stringIterator = crashData.keys();
                    RequestParams params = new RequestParams();

                    while (stringIterator.hasNext()) {
                        String key = stringIterator.next();
                        params.put(key, crashData.getString(key));
                    }

                    appClient.addAnonymousCrashReport(params, new RemoveFileUponSuccess(f.getAbsolutePath()));

                } else {
                    Log.d(Config.TAG, "Sending crash report with its sessionToken from " + Strings.clean(f.getName()));
                    // With a token, the data field goes out as one string together with that
                    // token.
                    appClient.addCrashReportForSession(data.getString("data"), data.getString("sessionToken"), new RemoveFileUponSuccess(f.getAbsolutePath()));
                }
            } catch (Exception e) {
                // A failure in one file, such as an unreadable file, bad JSON or a missing field,
                // is only logged. The loop moves on, and that file stays on disk for a later call.
                Log.d(Config.TAG, "Could not read stack trace data from " + f, e);
            }
        }
    }

    public void uploadStackTrace(String sessionToken, Map<String, String> crashData) {

        JSONObject fullCrashData = new JSONObject(crashData);
        // Saved before sending, so the crash survives a failed request. A null result means no
        // file is removed after success.
        File saved = storage.saveCrash(sessionToken, fullCrashData);

        Log.i(Config.TAG, "Sending crash " + fullCrashData.toString());

        // The saved copy is removed once the server took the crash, so uploadStackTraces does not
        // send it again.
        RemoveFileUponSuccess removeSaved = saved == null ? null : new RemoveFileUponSuccess(saved.getAbsolutePath());
        // The session path sends the map as one JSON string, and the anonymous path sends the same
        // map as form params.
        if (null != sessionToken) {
            appClient.addCrashReportForSession(fullCrashData.toString(), sessionToken, removeSaved);
        } else {
            appClient.addAnonymousCrashReport(new RequestParams(crashData), removeSaved);
        }
    }

}
