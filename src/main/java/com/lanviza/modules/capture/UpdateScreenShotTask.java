/*
 * Captures the app's screen on a timer, drops some frames, and uploads the rest as scaled JPEGs
 * with session metadata, encrypted when an Encipher is set. Each timer tick calls run(), which
 * passes a series of gates. It then either resends a failed upload or asks ScreenCapture for a new
 * frame. The capture listener stores the frame in shared fields and posts newScreenshotHandler to
 * a dedicated HandlerThread, where the frame is compared, encoded and sent. The screenshotLocked
 * flag is set when a capture or resend starts and cleared when a frame is dropped or an upload
 * ends, so ticks do not overlap work in flight.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.config.Options;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Encipher;
import com.lanviza.utils.HashedBitmap;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TimerTask that runs on the timer's thread, while frame processing runs on handlerThread and
 * upload results arrive through the response handler, so several fields here are written from more
 * than one thread.
 */
public class UpdateScreenShotTask extends TimerTask {

    /**
     * Sent as the "type" request parameter of every new upload.
     */
    public static final int IMAGE_TYPE_SCREENSHOT = 0;
    private final EventQueue eventQueue;
    private final Options options;
    private final AppStateProvider stateProvider;
    private final UpdateScreenShotTaskCallback callback;
    private final ScreenCapture screenCapture;
    private final Handler screenshotHandler;
    private final HandlerThread handlerThread;
    /**
     * Fed each capture's duration; its interval is the minimum gap that run() enforces between
     * frames, and it is also sent as the "interval" parameter.
     */
    private AdaptiveInterval adaptiveInterval;
    private volatile boolean isScreenshotTaskAborted = false;
    private boolean sessionPaused = false;
    /**
     * Set only in run() just before a capture or resend, and cleared by the drop, failure and
     * completion paths; while true, run() skips ticks.
     */
    private volatile boolean screenshotLocked = false;
    /**
     * Latest bitmap handed over by the capture listener or sendBitmap, read and cleared on the
     * handler thread.
     */
    private Bitmap newScreenshot = null;
    /**
     * Raw pixel frame from the capture listener; when set, it is turned into newScreenshot before
     * processing.
     */
    private PixelsData newPixelsData = null;

    private ViewNode newView = null;
    private Set<String> textOnScreen = null;
    private List<AdView> newAdViews = null;
    /**
     * Hash of the last frame that reached sendScreenshot, used to judge the next frame.
     */
    private HashedBitmap lastScreenShotHash = null;
    /**
     * Time of the last drop or upload result; run() measures the interval gate from it.
     */
    private long lastScreenshotTime = 0;
    /**
     * Duration of the most recent timed capture, sent as "lastScreenshotTime".
     */
    private long timeTookToLastScreenshot;
    /**
     * Incremented once per encoded frame, so the view-tree event, the text event and the upload of
     * one frame share the same seq value.
     */
    private int screenshotSeq = 0;
    /**
     * Anything other than SENT makes the next eligible tick resend screenshotPostHolder instead of
     * capturing.
     */
    private PreviousScreenShotSendStatus previousScreenShotSendStatus = PreviousScreenShotSendStatus.SENT;
    /**
     * When non-null, uploads are encrypted and no view-tree or text events are queued.
     */
    private Encipher encipher = null;

    /**
     * Params, payload and handler of the last upload, kept so a failed post can be repeated
     * unchanged.
     */
    private ScreenshotPostHolder screenshotPostHolder;

    private RestClient restClient;

    private Runnable newScreenshotHandler = new Runnable() {

        // Reused across frames and reset before each encode, so only the current JPEG is in it.
        private ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();
        // Weak keys, so a cached WebView does not stay in memory through this map.
        private final WeakHashMap<WebView, String> adWebViewToUrl = new WeakHashMap<>(2);

        @Override
        public void run() {
            // Pixel data takes precedence over newScreenshot, and is used once. A copy of its
            // buffer is converted, as the session keeps the same data, before an ARGB_8888 bitmap
            // is built from it.
            if (newPixelsData != null) {
                // Example: a 720x1280 frame gives a 921,600-int array, flipped and reordered
                // before it becomes the bitmap.
                int[] pixels = BitmapUtils.makeBigEndianAndFlip(newPixelsData.getBitmapBuffer().clone(), newPixelsData.getWidth(), newPixelsData.getHeight());
                newScreenshot = Bitmap.createBitmap(pixels, newPixelsData.getWidth(), newPixelsData.getHeight(), Bitmap.Config.ARGB_8888);
                newPixelsData = null;
            }

            // Read once: a frame handed in meanwhile from another thread does not change it midway.
            Bitmap screenshot = newScreenshot;
            if (screenshot == null) {
                screenshotLocked = false;
                return;
            }

            // When compareTo reports false against the previous frame's hash, the frame is
            // dropped. The lock is released and lastScreenshotTime is reset, so the interval gate
            // restarts. The stored hash is kept.
            if (lastScreenShotHash != null && !lastScreenShotHash.compareTo(screenshot)) {
                newScreenshot = null;
                newView = null;
                textOnScreen = null;
                screenshotLocked = false;
                lastScreenshotTime = System.currentTimeMillis();
                return;
            }

            // update the last screenshot with the new one
            lastScreenShotHash = new HashedBitmap(screenshot);

            // Send screenshot
            sendScreenshot(stateProvider.getCurrentActivityName() != null
                            ? stateProvider.getCurrentActivityName()
                            : "NONE"
                    , screenshot, newView, textOnScreen);
        }

        // Describes the first ad as {"ads":[{"network", "rect":[left,top,right,bottom],
        // "destinationUrl"?}]}. The JSON is URI-encoded into the "extra" parameter, so it travels
        // as one plain string value.
        private void analyzeScreenshotAds(List<AdView> adViews, Map<String, String> params) throws JSONException {
            // Right now we support only one AdView
            AdView adView = adViews.get(0);

            // first try to find webviews inside our adView
            String destinationUrl = null;
            List<?> webViews = ViewUtils.filter(adView.getView(), WebView.class);
            // Only the first WebView found under the ad view is used as the cache key.
            if (webViews != null && webViews.size() > 0) {
                // try to match url from cache based on first found WebView object
                WebView webView = (WebView) webViews.get(0);
                if (adWebViewToUrl.containsKey(webView)) {
                    destinationUrl = adWebViewToUrl.get(webView);
                }
            }

            JSONObject json = new JSONObject();
            JSONArray adsArray = new JSONArray();

            JSONObject jsonAd = new JSONObject();
            jsonAd.put("network", adView.getAdNetwork());
            JSONArray jsonAdRect = new JSONArray();
            jsonAdRect.put(adView.getRect().left);
            jsonAdRect.put(adView.getRect().top);
            jsonAdRect.put(adView.getRect().right);
            jsonAdRect.put(adView.getRect().bottom);
            jsonAd.put("rect", jsonAdRect);

            // only set destinationUrl if one was found in the cache
            if (destinationUrl != null) {
                jsonAd.put("destinationUrl", destinationUrl);
            }

            adsArray.put(jsonAd);
            json.put("ads", adsArray);

            // put the ad configuration as separate param
            params.put("extra", Uri.encode(json.toString()));
        }

        private void sendScreenshot(String activityName, Bitmap latestScreenShot, ViewNode viewNode, Set<String> textOnScreen) {
            // An all-black frame is discarded like a dropped frame, clearing the pending fields;
            // the outer textOnScreen is qualified because the parameter shadows it.
            if (BitmapUtils.isBlackBitmap(latestScreenShot)) {
                Log.d(Config.TAG, Strings.BLACK_SCREENSHOT_IGNORING);
                newScreenshot = null;
                newView = null;
                UpdateScreenShotTask.this.textOnScreen = null;
                screenshotLocked = false;
                lastScreenshotTime = System.currentTimeMillis();
                return;
            }

            try {
                long chrono = System.currentTimeMillis();

                jpegByteArrayOutputStream.reset();
                int jpegQuality = options.getJpegQuality();
                // Both sides are scaled by videoScaling and truncated to int, e.g. 1080x1920 at
                // 0.33 gives 356x633, then encoded at the configured JPEG quality.
                Bitmap.createScaledBitmap(latestScreenShot,
                        (int) (latestScreenShot.getWidth() * options.getVideoScaling()),
                        (int) (latestScreenShot.getHeight() * options.getVideoScaling()), true)
                        .compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpegByteArrayOutputStream);

                // Incremented before anything can fail, so a frame lost to an exception still uses
                // up its number.
                screenshotSeq++;

                // The view tree goes to the event queue, not the upload, and only when uploads are
                // unencrypted.
                if (encipher == null && viewNode != null) {
                    Map<String, Object> eventData = new HashMap<String, Object>(2);
                    eventData.put("seq", screenshotSeq);
                    eventData.put("viewNode", viewNode);
                    Event viewNodeEvent = new Event(23, eventData);
                    eventQueue.add(viewNodeEvent);
                }

                if (encipher == null && textOnScreen != null && textOnScreen.size() > 0) {
                    Map<String, Object> eventData = new HashMap<String, Object>(2);
                    eventData.put("seq", screenshotSeq);
                    eventData.put("textOnScreen", new ArrayList<String>(textOnScreen));
                    Event textOnScreenEvent = new Event(28, eventData);
                    eventQueue.add(textOnScreenEvent);
                }

                Map<String, String> params = new HashMap<String, String>(8);
                params.put("sessionToken", stateProvider.session().getToken());
                params.put("seq", String.valueOf(screenshotSeq));
                params.put("timestamp", String.valueOf(chrono));
                params.put(Strings.ACTIVITY_NAME, activityName);
                params.put("type", String.valueOf(IMAGE_TYPE_SCREENSHOT));
                // Carries the duration of the last timed capture, not a clock time.
                params.put("lastScreenshotTime", String.valueOf(timeTookToLastScreenshot));
                params.put("interval", String.valueOf(adaptiveInterval.getInterval()));

                if (newAdViews != null && newAdViews.size() > 0) {
                    analyzeScreenshotAds(newAdViews, params);
                }

                // The size passed is that of the plain JPEG, also when the posted body is the
                // encrypted one.
                ScreenshotResponseHandler responseHandler = new ScreenshotResponseHandler(jpegByteArrayOutputStream.size());

                byte[] jpegByteArray = jpegByteArrayOutputStream.toByteArray();

                if (encipher != null) {
                    Log.v(Config.TAG, "Sending out encrypted screenshot of " + jpegByteArray.length + " bytes");
                    byte[] encryptedArray = encipher.encrypt(jpegByteArray);
                    Log.v(Config.TAG, "Encrypted array is " + encryptedArray.length + " bytes");
                    // Stored before the post so onFailure can leave it in place for
                    // resendPreviousScreenshot; the handler's encrypted flag tells the resend
                    // which endpoint to use.
                    screenshotPostHolder = new ScreenshotPostHolder(params, encryptedArray, responseHandler);
                    responseHandler.setEncrypted(true);
                    restClient.addEncryptedScreenshot(params, encryptedArray, responseHandler);
                } else {
                    screenshotPostHolder = new ScreenshotPostHolder(params, jpegByteArray, responseHandler);
                    responseHandler.setEncrypted(false);
                    restClient.addScreenshot(params, jpegByteArray, responseHandler);
                }
            } catch (GeneralSecurityException ex) {
                // The frame is dropped and the lock released, so the next tick captures again.
                Log.e(Config.TAG, "Could not encrypt screenshot # " + screenshotSeq, ex);
                onScreenshotUploadComplete();
            } catch (Throwable oomError) {
                Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, oomError);
                onScreenshotUploadComplete();
            }
        }

    };

    /**
     * The capture object is built before screenshotHandler is assigned, and the listener's
     * callbacks post to that handler.
     */
    public UpdateScreenShotTask(EventQueue eventQueue, Options options, AppStateProvider stateProvider, Lifecycle lifecycle, UpdateScreenShotTaskCallback callback) {
        this.eventQueue = eventQueue;
        this.options = options;
        this.stateProvider = stateProvider;
        this.callback = callback;

        // Starts from the configured interval; later captures adjust it through updateInterval.
        this.adaptiveInterval = new AdaptiveInterval(options.getScreenshotInterval());
        setRestClient(stateProvider.session().getRestClient());

        this.screenCapture = new ScreenCapture(ScreenCapture.Purpose.MULTIPLE_USE, options, lifecycle, stateProvider.getHiddenViews(), new ScreenCaptureListener() {
            @Override
            public void onNewScreenshot(Bitmap screenshot, ViewNode viewNode, Set<String> text, List<AdView> adViews) {
                newScreenshot = screenshot;
                newAdViews = adViews;
                newView = viewNode;
                textOnScreen = text;
                screenshotHandler.post(newScreenshotHandler);
                stateProvider.session().setCurrentBitmap(screenshot);
            }

            @Override
            public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder) {
                return new BitmapSurfaceHolder(holder);
            }

            @Override
            public void onNewScreenshot(PixelsData screenshot, long duration) {
                timeTookToLastScreenshot = duration;
                adaptiveInterval.updateInterval(timeTookToLastScreenshot);
                stateProvider.session().setCurrentBitmap(screenshot);
                // newScreenshot is cleared so the handler builds its bitmap from these pixels.
                newScreenshot = null;
                newPixelsData = screenshot;
                newAdViews = null;
                newView = null;
                textOnScreen = null;
                screenshotHandler.post(newScreenshotHandler);
            }

            @Override
            public void onNewScreenshot(Bitmap screenshot, long duration) {
                timeTookToLastScreenshot = duration;
                adaptiveInterval.updateInterval(timeTookToLastScreenshot);
                stateProvider.session().setCurrentBitmap(screenshot);
                newScreenshot = screenshot;
                newAdViews = null;
                newView = null;
                textOnScreen = null;
                screenshotHandler.post(newScreenshotHandler);
            }
        });
        handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();
        screenshotHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Gates are checked in order; the network gate alone notifies the callback before returning.
     */
    @Override
    public void run() {
        if (isScreenshotTaskAborted) {
            return;
        }

        if (restClient == null) {
            Log.d(Config.TAG, "restClient is not set!!");
            return;
        }

        if (sessionPaused) {
            return;
        }

        if (options.isVideoOnlyWifiEnabled() && !NetworkStatus.hasWifi()) {
            callback.onNetworkUnavailable();
            return;
        }

        if (CrashHelper.hasAppCrashed() || !stateProvider.isValidSession()) {
            // no point doing any work, session had ended
            return;
        }

        // avoid concurrent access
        if (screenshotLocked) {
            return;
        }

        // make sure we are not flooding our clients with screenshots
        if (System.currentTimeMillis() - lastScreenshotTime < adaptiveInterval.getInterval()) {
            return;
        }

        // The lock is taken before the resend or capture, so a tick arriving meanwhile returns at
        // the lock gate.
        if (previousScreenShotSendStatus != PreviousScreenShotSendStatus.SENT && screenshotPostHolder != null) {
            screenshotLocked = true;
            resendPreviousScreenshot(screenshotPostHolder);
        } else {
            screenshotLocked = true;
            screenCapture.takeScreenshot(true);
        }
    }

    /**
     * Stops the handler thread's looper, after which posted frames are no longer processed.
     */
    public void quit() {
        handlerThread.quit();
    }


    /**
     * Returns result[0], which is null unless the listener delivered a non-null frame before
     * takeScreenshot(false) returned. The timed callbacks are left empty, so those deliveries
     * yield null.
     */
    public static BitmapAndViewNode takeScreenshot(AppStateProvider stateProvider, Lifecycle lifecycle) {
        final BitmapAndViewNode[] result = new BitmapAndViewNode[1];
        ScreenCapture capture = new ScreenCapture(ScreenCapture.Purpose.SINGLE_USE, stateProvider.getOptions(), lifecycle, stateProvider.getHiddenViews(), new ScreenCaptureListener() {
            @Override
            public void onNewScreenshot(Bitmap screenshot, ViewNode viewNode, Set<String> textOnScreen, List<AdView> adViews) {
                if (screenshot != null) {
                    result[0] = new BitmapAndViewNode(Bitmap.createBitmap(screenshot), viewNode);
                }
            }

            @Override
            public void onNewScreenshot(PixelsData screenshot, long timeTook) {

            }

            @Override
            public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder) {
                return new BitmapSurfaceHolder(holder);
            }

            @Override
            public void onNewScreenshot(Bitmap screenshot, long timeTook) {

            }
        });
        capture.takeScreenshot(false);
        return result[0];
    }

    /**
     * While true, run() returns before any capture; frames already posted are still processed.
     */
    public void setSessionPaused(boolean sessionPaused) {
        this.sessionPaused = sessionPaused;
    }

    /** This is used when the screenshot is taken externally */
    public void sendBitmap(Bitmap bitmap) {
        // try to pipe screenshot externally
        if (screenCapture.tryConsumingExternalScreenshot(bitmap)) {
            return;
        }
        // Skips the lock and interval gates and keeps whatever view tree and text fields were
        // stored earlier.
        newScreenshot = bitmap;
        screenshotHandler.post(newScreenshotHandler);
    }

    public void setEncipher(Encipher encipher) {
        this.encipher = encipher;
    }

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public void setExternalScreenshotProvider(Runnable provider) {
        screenCapture.setExternalScreenshotProvider(provider);
    }


    public interface UpdateScreenShotTaskCallback {
        void onNetworkUnavailable();

        void onScreenshotTooLong(long screenshotTime);

        void onScreenshotSentSuccessfully(int screenshotSize);
    }

    /**
     * Reports one post's outcome; it stays attached to screenshotPostHolder, so a resend reuses
     * it.
     */
    private class ScreenshotResponseHandler extends AsyncHttpResponseHandler {
        private boolean encrypted = false;
        private int screenshotSize;

        private ScreenshotResponseHandler(int screenshotSize) {
            this.screenshotSize = screenshotSize;
        }

        /**
         * Counts as a network problem for the callback and records which endpoint failed, so a
         * later tick resends the same bytes.
         */
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Log.d(Config.TAG, "Failed to send screenshot # " + screenshotSeq + ", Message: " + error.getMessage());
            callback.onNetworkUnavailable();
            onScreenshotUploadFailure(encrypted);
        }

        /**
         * Reports the plain JPEG size given at construction.
         */
        public void onSuccess(String s) {
            super.onSuccess(s);
            callback.onScreenshotSentSuccessfully(screenshotSize);
            onScreenshotUploadComplete();
        }

        void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }
    }

    /**
     * Posts the stored params and payload to the endpoint matching the failure kind; with SENT
     * nothing matches, but run() only calls this when the status is not SENT.
     */
    private void resendPreviousScreenshot(ScreenshotPostHolder prevHolder) {
        try {
            Log.d(Config.TAG, "Resending previous screenshot");
            switch (previousScreenShotSendStatus) {
                case FAILED_ENCRYPTED: {
                    restClient.addEncryptedScreenshot(prevHolder.params, prevHolder.jpegByteArray, prevHolder.screenshotResponseHandler);
                }
                break;
                case FAILED_UNENCRYPTED: {
                    restClient.addScreenshot(prevHolder.params, prevHolder.jpegByteArray, prevHolder.screenshotResponseHandler);
                }
                break;
            }
        } catch (Throwable oomError) {
            Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, oomError);
            onScreenshotUploadComplete();
        }
    }


    /**
     * Keeps screenshotPostHolder; releasing the lock and resetting the time means the resend waits
     * one full interval.
     */
    private void onScreenshotUploadFailure(boolean encrypted) {
        previousScreenShotSendStatus = encrypted ? PreviousScreenShotSendStatus.FAILED_ENCRYPTED : PreviousScreenShotSendStatus.FAILED_UNENCRYPTED;
        screenshotLocked = false;
        lastScreenshotTime = System.currentTimeMillis();
    }

    /**
     * Also reached from the exception paths, so a failed encode ends the cycle the same way as a
     * successful upload.
     */
    private void onScreenshotUploadComplete() {
        previousScreenShotSendStatus = PreviousScreenShotSendStatus.SENT;
        screenshotPostHolder = null;
        newScreenshot = null;
        screenshotLocked = false;
        lastScreenshotTime = System.currentTimeMillis();
    }

    /**
     * Records how the last upload ended; the two failure kinds pick the endpoint used for the
     * resend.
     */
    private enum PreviousScreenShotSendStatus {
        SENT,
        FAILED_ENCRYPTED,
        FAILED_UNENCRYPTED;

    }

}
