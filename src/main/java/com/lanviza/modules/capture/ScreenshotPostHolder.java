package com.lanviza.modules.capture;

import com.lanviza.library.http.AsyncHttpResponseHandler;

import java.util.Map;

/**
 * The last screenshot upload, kept so that it can be sent again after a failure.
 */
public class ScreenshotPostHolder {

    public final Map<String, String> params;
    public final byte[] jpegByteArray;
    public final AsyncHttpResponseHandler screenshotResponseHandler;

    public ScreenshotPostHolder(Map<String, String> params, byte[] jpegByteArray, AsyncHttpResponseHandler screenshotResponseHandler) {
        this.params = params;
        this.jpegByteArray = jpegByteArray;
        this.screenshotResponseHandler = screenshotResponseHandler;
    }
}
