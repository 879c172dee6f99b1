/*
 * Asks the server whether distribution is enabled for an app token and whether an auto-update
 * download URL is offered, then reports the answer to a listener. The request carries the token,
 * the agent build and SDK version, protocol version 2, and the platform and bundle details from
 * the state provider. The listener receives a DefaultDistributionStatus whether the request
 * succeeds or fails. That status stays disabled and has no URL unless a parsed response sets them.
 * When the input is invalid, the method only logs an error and never calls the listener.
 */
package com.lanviza.modules.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.Strings;

import org.json.JSONObject;

public class DistributionModule {

    private final AppStateProvider stateProvider;
    private final RestClient client;

    public DistributionModule(AppStateProvider stateProvider, RestClient client) {
        this.stateProvider = stateProvider;
        this.client = client;
    }

    /**
     * An empty token or a null listener ends the call before any request is made, and no callback
     * follows.
     */
    public void getDistributionStatus(final String appToken, final DistributionStatusListener listener) {

        if (TextUtils.isEmpty(appToken)) {
            Log.e(Config.TAG, "App token cannot be null or empty.");
            return;
        }

        if (listener == null) {
            Log.e(Config.TAG, "Listener cannot be null.");
            return;
        }

        RequestParams rp = new RequestParams();
        rp.put(Strings.TOKEN, appToken);
        // Joins the build and the SDK version with a hyphen into one agent version value.
        rp.put(Strings.AGENT_VERSION, Config.BUILD + "-" + Config.SDK_VERSION);
        rp.put(Strings.VERSION, String.valueOf(2));
        rp.put("platform", stateProvider.getPlatform());
        rp.put("bundleVersion", stateProvider.getBundleVersion());
        rp.put("bundleShortVersion", stateProvider.getBundleShortVersion());
        rp.put("bundleIdentifier", stateProvider.getBundleIdentifier());

        client.getDistributionStatus(rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                // The status is created before parsing, so a parse failure still reaches the
                // listener. If "status" is missing, getString throws and both fields keep their
                // defaults.
                final DefaultDistributionStatus distribution = new DefaultDistributionStatus();

                try {
                    JSONObject jo = new JSONObject(content);
                    // Only the exact string "enabled" turns distribution on; any other value
                    // leaves it off.
                    distribution.setEnabled("enabled".equals(jo.getString("status")));
                    // optString gives an empty string for a missing key, which
                    // isAutoUpdateAvailable treats as no update.
                    distribution.setAutoUpdateDownloadUrl(jo.optString("autoUpdateDownloadUrl"));
                } catch (Throwable t) {
                    Log.e(Config.TAG, "Throwable", t);
                }

                listener.onResponse(distribution);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A failed request is reported as disabled with no update URL instead of passing
                // on the error.
                listener.onResponse(new DefaultDistributionStatus());
            }
        });
    }

    private final static class DefaultDistributionStatus implements DistributionStatus {
        private boolean isEnabled = false;
        private String autoUpdateDownloadUrl = null;

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }

        void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            // A null URL and an empty URL both count as no update.
            return !TextUtils.isEmpty(autoUpdateDownloadUrl);
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateDownloadUrl;
        }

        void setAutoUpdateDownloadUrl(String autoUpdateDownloadUrl) {
            this.autoUpdateDownloadUrl = autoUpdateDownloadUrl;
        }
    }
}
