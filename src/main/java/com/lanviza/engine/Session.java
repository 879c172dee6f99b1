/*
 * Keeps per-session state: the session token, a RestClient bound to the events endpoint, a named
 * recorder Timer, network and web URL values, and the latest captured screen, held either as a
 * Bitmap or as raw pixel data. Until init runs, getToken, getRestClient and getRecorderTimer
 * return null.
 */
package com.lanviza.engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Strings;

import java.util.Timer;

public class Session {

    /**
     * Fixed once when the class loads, so every Session in the process shares the same anonymous
     * value.
     */
    public final static String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();

    private String token = null;

    private Bitmap currentBitmap;

    private PixelsData pixelsData;

    private RestClient restClient;

    private boolean isCorrelationIdSent = false;
    private Timer recorderTimer;
    private String webUrl;
    private boolean isNetworkAvailable = true;

    public void init(String token, RestClientFactory restClientFactory, String endpoint) {

        this.token = token;

        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = "http://" + endpoint + "/services/";
        }

        Log.d(Config.TAG, "Using " + Strings.clean(endpoint) + " as our endpoint for events");

        this.restClient = restClientFactory.getRestClient(endpoint);

        recorderTimer = new Timer("lanviza-recorder");
    }

    public String getToken() {
        return token;
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public boolean isNetworkAvailable() {
        return this.isNetworkAvailable;
    }

    public void setNetworkAvailable(boolean isNetworkAvailable) {
        this.isNetworkAvailable = isNetworkAvailable;
    }

    public String getWebUrl() {
        return this.webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public Timer getRecorderTimer() {
        return recorderTimer;
    }

    /**
     * pixelsData takes precedence over currentBitmap. Returns null when neither has been set.
     * A copy of the pixel buffer is converted, so the buffer stays as captured for the next call.
     */
    public Bitmap getCurrentBitmapCopy() {
        if (pixelsData != null) {
            int[] pixels = BitmapUtils.makeBigEndianAndFlip(pixelsData.getBitmapBuffer().clone(), pixelsData.getWidth(), pixelsData.getHeight());
            return Bitmap.createBitmap(pixels, pixelsData.getWidth(), pixelsData.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if (currentBitmap != null) {
            return Bitmap.createBitmap(currentBitmap);
        }
        return null;
    }

    public Session setCurrentBitmap(Bitmap b) {

        currentBitmap = b;

        return this;
    }

    /**
     * Setting pixel data makes getCurrentBitmapCopy ignore any Bitmap set through the other
     * overload until the pixel data is set back to null.
     */
    public void setCurrentBitmap(PixelsData pixelsData) {

        this.pixelsData = pixelsData;
    }
}
