/*
 * Chooses the ScreenshotProvider that serves capture requests and runs it on the current window
 * decor views. At construction it checks by class name whether a Unity player class or the Flutter
 * plugin class is loadable. Unity gets a Unity provider that falls back to the Android provider,
 * Flutter gets a provider that does nothing, and otherwise the Android provider is used directly.
 * The Android provider is configured from Options according to Purpose and kept as the fallback
 * for an external provider installed later.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.appState.Lifecycle;
import com.lanviza.config.Options;
import com.lanviza.utils.Strings;
import com.lanviza.utils.WindowManagerHelper;

public class ScreenCapture {

    /**
     * Shared provider that ignores the decor views, so requests routed to it produce no capture.
     */
    private static ScreenshotProvider NOOP_PROVIDER = new ScreenshotProvider() {

        public void takeScreenshot(View[] decorViews) {
            // does nothing
        }
    };
    /**
     * Set by the constructor and replaced again by setExternalScreenshotProvider. When a task is
     * posted, it is read on the main thread.
     */
    private ScreenshotProvider screenshotProvider = NOOP_PROVIDER;
    private final ScreenshotProvider fallbackProvider;

    private final ScreenCaptureListener screenCaptureListener;

    public enum Purpose {SINGLE_USE, MULTIPLE_USE}


    public ScreenCapture(Purpose purpose,
                         final Options options,
                         Lifecycle lifecycle,
                         final HiddenViews hiddenViews, final ScreenCaptureListener screenCaptureListener) {

        Class unityPlayerClass = null;
        try {
            unityPlayerClass = Class.forName(Strings.UNITY_PLAYER_VIEW);
            Log.d(Config.TAG, "unityPlayerClass was found.");
        } catch (ClassNotFoundException ex) {
            // do nothing
        }

        fallbackProvider = new AndroidScreenshotProvider(hiddenViews, screenCaptureListener);

        // SINGLE_USE sets only invalidation, view-tree and text recording. MULTIPLE_USE also sets
        // input hiding and NativeScript and app-bar invalidation. Flags left unset keep
        // AndroidScreenshotProvider's own defaults.
        switch (purpose) {
            case SINGLE_USE:
                ((AndroidScreenshotProvider) fallbackProvider).setInvalidateViewGroups(options.isInvalidateOnScreenshotEnabled());
                ((AndroidScreenshotProvider) fallbackProvider).setRecordViewTree(options.isRecordingViewTree());
                ((AndroidScreenshotProvider) fallbackProvider).setRecordTextOnScreen(options.isRecordingTextOnScreen());
                break;
            case MULTIPLE_USE:
                ((AndroidScreenshotProvider) fallbackProvider).setHideAllUserInput(options.isHideUserInputEnabled());
                ((AndroidScreenshotProvider) fallbackProvider).setInvalidateViewGroups(options.isInvalidateOnScreenshotEnabled());
                ((AndroidScreenshotProvider) fallbackProvider).setInvalidateNativescript(options.isInvalidateNativescriptEnabled());
                ((AndroidScreenshotProvider) fallbackProvider).setInvalidateAppBar(options.isInvalidateAppBarEnabled());
                ((AndroidScreenshotProvider) fallbackProvider).setRecordTextOnScreen(options.isRecordingTextOnScreen());
                ((AndroidScreenshotProvider) fallbackProvider).setRecordViewTree(options.isRecordingViewTree());
                break;
        }

        // The Unity check comes first, so when both classes are loadable the Unity provider wins.
        if (unityPlayerClass != null) {
            screenshotProvider = new UnityScreenshotProvider(unityPlayerClass, lifecycle, fallbackProvider, screenCaptureListener);
        } else if (isRunningLanviZaFlutter()) {
            // with the Flutter plugin present, nothing is captured here
            screenshotProvider = NOOP_PROVIDER;
        } else {
            screenshotProvider = fallbackProvider;
        }

        this.screenCaptureListener = screenCaptureListener;
    }


    /**
     * Decor views are collected on the calling thread, and only the provider call is moved to the
     * main looper when postTaskToMainQueue is true. With no windows the request is dropped.
     */
    public void takeScreenshot(boolean postTaskToMainQueue) {
        final View[] decorViews = WindowManagerHelper.getWindowDecorViews();

        if (decorViews == null || decorViews.length == 0)
            return;

        if (postTaskToMainQueue) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    screenshotProvider.takeScreenshot(decorViews);
                }
            });
        } else {
            screenshotProvider.takeScreenshot(decorViews);
        }
    }

    /**
     * Replaces whatever provider is current, including the Unity or no-op one, with an external
     * provider that wraps the Android fallback.
     */
    public void setExternalScreenshotProvider(Runnable provider) {
        this.screenshotProvider = new ExternalScreenshotProvider(provider, fallbackProvider, screenCaptureListener);
    }

    /**
     * Hands the bitmap over and returns true only while an external provider is active; otherwise
     * the bitmap is ignored and false is returned.
     */
    public boolean tryConsumingExternalScreenshot(Bitmap bitmap) {
        if (screenshotProvider instanceof ExternalScreenshotProvider) {
            ((ExternalScreenshotProvider) screenshotProvider).consumeExternalScreenshot(bitmap);
            return true;
        }
        return false;
    }

    private boolean isRunningLanviZaFlutter() {
        try {
            Class.forName(Strings.LANVIZA_FLUTTER_PLUGIN);
            Log.d(Config.TAG, "lanvizaFlutterPluginClass was found.");
            return true;
        } catch (ClassNotFoundException ex) {
            // do nothing
        }
        return false;
    }
}
