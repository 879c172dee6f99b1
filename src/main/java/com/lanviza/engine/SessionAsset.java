/*
 * Reads a session description from JSON and keeps its options and tester credentials in step with
 * the app's private shared preferences. The constructor prefers the JSON and writes its values
 * back. Stored values fill in only the options, when cached under the same build id, and the
 * tester id. The class also stores the current session token for each app token, so the next start
 * can pull it once and tell the server that session ended.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAsset {

    public static final String SHARED_PREFERENCES_FILE = "lanviza.preferences";
    private static final String SESSION_FILENAME = "lanviza_session.json";
    private final int projectId;
    private final int buildId;
    private final String serverEndpoint;
    private final String appServerEndpoint;
    private final SharedPreferences sharedPreferences;
    private int testerId = 0;
    private String secret = "";
    private String options;

    public SessionAsset(Context context, JSONObject sessionJSON, String appServerEndpoint) throws JSONException {

        final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        this.sharedPreferences = sharedPreferences;

        // -1 stands for a missing or non-numeric project or build.
        this.projectId = sessionJSON.optInt("project", -1);
        this.buildId = sessionJSON.optInt("build", -1);
        this.serverEndpoint = sessionJSON.optString("serverEndpoint", "");
        this.appServerEndpoint = appServerEndpoint;

        // cached options are used only if they were saved for this build-id

        this.options = getOptionsFromSharedPreferences();

        if (sessionJSON.has("options")) {
            this.options = sessionJSON.getString("options");

            // update shared preferences
            saveOptionsToSharedPreferences(this.options);
        } else {
            // With no options in the JSON, the cached value still applies to this instance, but
            // the stored copy is removed so the next start will not find it.
            removeOptionsFromSharedPreferences();
        }

        // The stored tester id, or 0 when none is stored, stands unless the JSON brings
        // credentials. The secret is never read back from preferences and stays empty without
        // credentials.
        this.testerId = sharedPreferences.getInt("testerId", 0);

        if (sessionJSON.has("credentials")) {
            // A credentials object missing testerId or secret makes the constructor throw
            // JSONException, after the options have already been written.
            JSONObject credentials = sessionJSON.getJSONObject("credentials");

            this.testerId = credentials.getInt("testerId");
            this.secret = credentials.getString("secret");

            // update shared preferences
            saveCredentialsToSharedPreferences(this.testerId, this.secret);
        }
    }

    private String getOptionsFromSharedPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        int buildId = sharedPreferences.getInt("buildId", -1);
        // -1 means no build id is stored. Options cached for another build are ignored, and an
        // empty string is returned.
        if (buildId != -1 && buildId == this.buildId) {
            return sharedPreferences.getString("options", "");
        } else {
            return "";
        }

    }

    public void saveCredentialsToSharedPreferences(int testerId, String secret) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);

        // commit writes synchronously, so the values are stored before the method returns.
        editor.commit();
    }

    public void saveOptionsToSharedPreferences(String options) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString("options", options);
        // The build id is stored beside the options so a later start can tell which build they
        // belong to. saveBuildIdToSharedPreferences writes the same key.
        editor.putInt("buildId", buildId);

        editor.commit();
    }

    public void removeOptionsFromSharedPreferences() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove("options");
        editor.commit();
    }

    public String getOptions() {
        return options;
    }

    public boolean hasOption(String targetOption) {
        boolean result = false;
        // Options are a comma-separated list matched exactly. With "a,b", hasOption("b") is true,
        // but " b" and "ab" are false.
        String[] options = getOptions().split(",");
        if (options != null) {
            for (String option : options) {
                if (option.equals(targetOption)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public int getProjectId() {
        return this.projectId;
    }

    public int getBuildId() {
        return this.buildId;
    }

    public int getTesterId() {
        return this.testerId;
    }

    public String getSecret() {
        return this.secret;
    }

    public String getServerEndpoint() {
        return this.serverEndpoint;
    }

    public String getAppServerEndpoint() {
        return this.appServerEndpoint;
    }

    private SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }

    public void sendClosePreviousSession(String previousSessionToken) {

        // connect with provided endpoint
        RestClient restClient = new RestClient(this.appServerEndpoint);

        RequestParams params = new RequestParams();
        params.put("sessionToken", previousSessionToken);
        // The end time sent is the moment of this call, in milliseconds since the epoch.
        params.put("endTime", String.valueOf(System.currentTimeMillis()));

        // we don't do anything with result
        restClient.closePreviousSession(params, new AsyncHttpResponseHandler());
    }

    /**
     * The key is suffixed with the app token, so each app token has its own slot; token "abc"
     * gives previousSessionTokenabc. The value is removed as it is read, so a second call returns
     * null.
     */
    public String pullPreviousSessionToken(String appToken) {
        String key = "previousSessionToken";
        if (appToken != null) {
            key += appToken;
        }
        String previousSessionToken = getSharedPreferences().getString(key, null);

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        editor.commit();

        return previousSessionToken;
    }

    /**
     * Writes the slot that pullPreviousSessionToken reads on a later start, using the same key
     * rule.
     */
    public void setCurrentSessionToken(String currentSessionToken, String appToken) {

        String key = "previousSessionToken";
        if (appToken != null) {
            key += appToken;
        }

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, currentSessionToken);
        editor.commit();
    }

    public int pullStoredBuildId() {
        // Returns -1 when no build id has been stored.
        return getSharedPreferences().getInt("buildId", -1);
    }

    public void saveBuildIdToSharedPreferences(int buildId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("buildId", buildId);
        editor.commit();
    }

}
