package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;

/**
 * Asks the app for a frame by running its provider. The app hands the frame back through
 * consumeExternalScreenshot. When the provider throws, the fallback captures the windows.
 */
public class ExternalScreenshotProvider implements ScreenshotProvider {

    private final Runnable provider;
    private final ScreenshotProvider fallbackProvider;
    private final ScreenCaptureListener screenCaptureListener;
    // A frame handed in before the first request is timed from the provider's installation.
    private long requestTime = System.currentTimeMillis();

    public ExternalScreenshotProvider(Runnable provider, ScreenshotProvider fallbackProvider, ScreenCaptureListener screenCaptureListener) {
        this.provider = provider;
        this.fallbackProvider = fallbackProvider;
        this.screenCaptureListener = screenCaptureListener;
    }

    @Override
    public void takeScreenshot(View[] views) {
        requestTime = System.currentTimeMillis();
        try {
            provider.run();
        } catch (Throwable e) {
            Log.e(Config.TAG, "External screenshot provider failed, capturing the windows instead", e);
            fallbackProvider.takeScreenshot(views);
        }
    }

    /**
     * The duration reported is the time since the frame was asked for.
     */
    public void consumeExternalScreenshot(Bitmap bitmap) {
        screenCaptureListener.onNewScreenshot(bitmap, System.currentTimeMillis() - requestTime);
    }
}
