/*
 * Captures a Unity player view by reading GL pixels from inside its event queue. takeScreenshot
 * picks the shown activity decor view, finds the first Unity player view under it and adds a
 * ReadUnityPixels task to a queue field found by reflection. That task reads the frame into an int
 * array and passes PixelsData to the listener. Only one read is pending at a time: a new one is
 * queued only after the previous task has run. Without a Unity player class or view, the request
 * goes to the fallback provider.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.view.View;

import com.lanviza.appState.Lifecycle;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewUtils;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Captures the screen of a unity-based game by reading its pixels with glReadPixels,
 * queued as an event on the unity player view.
 */
public class UnityScreenshotProvider implements ScreenshotProvider {

    private final Class unityPlayerClass;
    private final ScreenCaptureListener screenCaptureListener;

    /**
     * The most recently queued read; its state decides whether another one may be queued.
     */
    private ReadUnityPixels currentPixelReader = null;
    private final Lifecycle lifecycle;
    private final ScreenshotProvider fallbackProvider;

    public UnityScreenshotProvider(Class unityPlayerClass, Lifecycle lifecycle, ScreenshotProvider fallbackProvider, ScreenCaptureListener screenCaptureListener) {
        this.unityPlayerClass = unityPlayerClass;
        this.lifecycle = lifecycle;
        this.screenCaptureListener = screenCaptureListener;
        this.fallbackProvider = fallbackProvider;
    }

    @Override
    public void takeScreenshot(View[] decorViews) {
        if (unityPlayerClass == null) {
            fallbackProvider.takeScreenshot(decorViews);
            return;
        }

        View activityDecorView = findActivityDecorView(decorViews);

        // While the previous read has not run, the request is dropped entirely rather than sent to
        // the fallback.
        if (!isReady()) {
            return;
        }

        // Searches only this decor view's tree, and uses the first match when there are several.
        List unityPlayerViews = ViewUtils.filter(activityDecorView, unityPlayerClass);
        if (unityPlayerViews.isEmpty()) {
            fallbackProvider.takeScreenshot(decorViews);
        } else {
            takeScreenshot((View) unityPlayerViews.get(0), screenCaptureListener);
        }
    }

    private boolean isReady() {
        return this.currentPixelReader == null || this.currentPixelReader.isReady();
    }

    private void takeScreenshot(View unityPlayerView, final ScreenCaptureListener screenCaptureListener) {

        ConcurrentLinkedQueue mQueueEvent = null;

        // Picks the declared field whose type name equals the Unity queue constant; if several
        // match, the last readable one wins. If none is found or it cannot be read, nothing is
        // queued and this request yields no screenshot.
        for (Field field : unityPlayerView.getClass().getDeclaredFields()) {
            if (field.getType().getName().equals(Strings.UNITY_CONCURRENT_LINKED_QUEUE)) {
                field.setAccessible(true);
                try {
                    mQueueEvent = (ConcurrentLinkedQueue) field.get(unityPlayerView);
                } catch (IllegalAccessException e) {
                }
            }
        }

        if (mQueueEvent != null) {
            // Holds one int per pixel, so a 1080x1920 view needs 2,073,600 ints. glReadPixels with
            // RGBA and UNSIGNED_BYTE writes 4 bytes per pixel, filling each int. IntBuffer.wrap
            // shares this array, so pixels written through intBuffer land in the array passed to
            // PixelsData.
            final int[] bitmapBuffer = new int[unityPlayerView.getWidth() * unityPlayerView.getHeight()];
            final IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);

            ((Buffer) intBuffer).position(0);

            // Stored before enqueueing so that isReady sees the pending read at once.
            this.currentPixelReader = new ReadUnityPixels(bitmapBuffer, intBuffer, unityPlayerView.getWidth(), unityPlayerView.getHeight(), screenCaptureListener);
            mQueueEvent.add(this.currentPixelReader);
        }
    }

    /**
     * Prefers the current activity's decor view when it is shown. Otherwise it uses decorViews[0],
     * which relies on the non-empty array that ScreenCapture.takeScreenshot checks for.
     */
    private View findActivityDecorView(View[] decorViews) {
        Activity currentActivity = lifecycle.getCurrentActivity();
        if (currentActivity != null) {
            View decorView = currentActivity.getWindow().getDecorView();
            if (decorView.isShown()) {
                return decorView;
            }
        }

        // otherwise fall back to the first decor view
        return decorViews[0];
    }


    /**
     * Starts in progress and becomes ready only after its run has passed the pixels to the
     * listener. The flag is volatile so the thread requesting captures sees the change.
     */
    private static class ReadUnityPixels implements Runnable {

        private volatile boolean isReadUnityPixelsInProgress = true;
        private final int width;
        private final int height;
        private final IntBuffer intBuffer;
        private int[] bitmapBuffer;
        private ScreenCaptureListener screenCaptureListener;

        public ReadUnityPixels(int[] bitmapBuffer, IntBuffer intBuffer, int width, int height, ScreenCaptureListener screenCaptureListener) {
            this.intBuffer = intBuffer;
            this.bitmapBuffer = bitmapBuffer;
            this.screenCaptureListener = screenCaptureListener;
            this.width = width;
            this.height = height;
        }


        @Override
        public void run() {
            final long startTime = System.currentTimeMillis();

            EGL10 egl = (EGL10) EGLContext.getEGL();
            // Expects to run on a thread with a current EGL context, whose GL is used for the
            // read.
            GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

            // GL's origin is bottom-left, so the rows arrive bottom to top as RGBA bytes.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);

            PixelsData pixelsData = new PixelsData(bitmapBuffer, width, height);

            // captureDuration includes the time taken in glReadPixels
            long captureDuration = System.currentTimeMillis() - startTime;
            this.screenCaptureListener.onNewScreenshot(pixelsData, captureDuration);
            // Cleared only after the listener returns, so no new read is queued while this frame
            // is still being handled.
            this.isReadUnityPixelsInProgress = false;
        }

        public boolean isReady() {
            return !this.isReadUnityPixelsInProgress;
        }
    }
}
