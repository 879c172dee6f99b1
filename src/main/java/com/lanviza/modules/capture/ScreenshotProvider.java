package com.lanviza.modules.capture;

import android.view.View;

/**
 * Captures the given windows and reports the result to its ScreenCaptureListener.
 */
public interface ScreenshotProvider {

    void takeScreenshot(View[] views);
}
