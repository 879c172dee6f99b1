/*
 * Maps each server call to a multipart POST at the endpoint plus the method name, through one
 * AsyncHttpClient per instance. Most methods pass on params built by the caller; addEvents and
 * addCrashReportForSession build their own fields, and the screenshot methods wrap raw bytes as a
 * file part named "screenshot". Each call ends in post, which joins the URL and puts a no-op
 * handler in place of null.
 */
package com.lanviza.library.net;

import com.lanviza.library.http.AsyncHttpClient;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * One method per server call. Each posts to the endpoint followed by the method name, for example
 * http://host/services/addEvents, on a background thread. A null handler ignores the outcome.
 */
public class RestClient {

    /**
     * Public and final; getEndpoint returns the same value.
     */
    public final String endpoint;

    private final AsyncHttpClient client = new AsyncHttpClient();

    public RestClient(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void startSession(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "startSession", params, handler);
    }

    public void closePreviousSession(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "closePreviousSession", params, handler);
    }

    /**
     * Uses this client's own endpoint as the collector.
     */
    public void addEvents(String build, String token, String data, AsyncHttpResponseHandler handler) {
        addEvents(build, token, endpoint, data, handler);
    }

    /**
     * Sends to the given collector endpoint instead of this client's own.
     */
    public void addEvents(String build, String token, String collector, String data, AsyncHttpResponseHandler handler) {
        // RequestParams keeps insertion order, so the fields go out as build, sessionToken, data.
        RequestParams params = new RequestParams();
        params.put("build", build);
        params.put("sessionToken", token);
        params.put("data", data);
        post(collector, "addEvents", params, handler);
    }

    public void addScreenshot(Map<String, String> params, byte[] jpeg, AsyncHttpResponseHandler handler) {
        post(endpoint, "addScreenshot", screenshotParams(params, jpeg), handler);
    }

    /**
     * Same form as addScreenshot; only the method name differs, and the bytes are sent exactly as
     * given.
     */
    public void addEncryptedScreenshot(Map<String, String> params, byte[] encrypted, AsyncHttpResponseHandler handler) {
        post(endpoint, "addEncryptedScreenshot", screenshotParams(params, encrypted), handler);
    }

    public void addAnonymousCrashReport(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "addAnonymousCrashReport", params, handler);
    }

    public void addCrashReportForSession(String data, String token, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", token);
        params.put("data", data);
        post(endpoint, "addCrashReportForSession", params, handler);
    }

    public void addAudioRecording(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "addAudioRecording", params, handler);
    }

    public void getDistributionStatus(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "getDistributionStatus", params, handler);
    }

    public void addAnonymousUserFeedback(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "addAnonymousUserFeedback", params, handler);
    }

    public void addUserFeedback(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "addUserFeedback", params, handler);
    }

    public void attachFile(RequestParams params, AsyncHttpResponseHandler handler) {
        post(endpoint, "attachFile", params, handler);
    }

    /**
     * The map's entries are copied into the new params, so the caller's map is left unchanged; the
     * byte array is wrapped, not copied, so it must not change until the background thread has
     * sent it.
     */
    private static RequestParams screenshotParams(Map<String, String> params, byte[] bytes) {
        RequestParams requestParams = new RequestParams(params);
        requestParams.put("screenshot", new ByteArrayInputStream(bytes));
        return requestParams;
    }

    private void post(String base, String method, RequestParams params, AsyncHttpResponseHandler handler) {
        String url = base + (base.endsWith("/") ? "" : "/") + method;
        // The no-op handler lets the background task call the handler without null checks.
        client.post(url, params, handler != null ? handler : new AsyncHttpResponseHandler());
    }
}
