package com.lanviza.library.http;

/**
 * Receives the outcome of one request on the request's background thread. Exactly one of
 * onSuccess or onFailure runs, then onFinish always runs last. The base methods do nothing, so
 * subclasses override only what they need.
 */
public class AsyncHttpResponseHandler {

    /**
     * Called with the response body of a 2xx answer.
     */
    public void onSuccess(String content) {
        // nothing to do by default
    }

    /**
     * Called when the request could not be sent or the server answered with another status.
     * content is the response body when there was one, otherwise null.
     */
    public void onFailure(Throwable error, String content) {
        // nothing to do by default
    }

    public void onFinish() {
        // nothing to do by default
    }
}
