/*
 * Coordinates the SDK. The constructor builds default options from the developer options alone.
 * begin registers lifecycle tracking, readies the event queue and crash handler, and sends the
 * start-session request. The reply comes back on the client's thread and is reposted to the main
 * handler. Success parses the answer, swaps in the server's options, starts the queue, tells the
 * modules in two passes, then starts screenshots, log reading, the update prompt and the length
 * cap. Failure puts the queue offline. Either path ends by turning on touch recording. options and
 * validSession are volatile because the crash handler, the timer and public setters read them off
 * the main thread.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.DeveloperOptions;
import com.lanviza.DistributionStatusListener;
import com.lanviza.LanviZa;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;
import com.lanviza.crashhandler.CrashDelegate;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.crashhandler.CrashReporter;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.audio.AudioReporter;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.modules.crash.LastCrashReporter;
import com.lanviza.modules.crash.LastScreenshotReporter;
import com.lanviza.modules.distribution.DistributionModule;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.modules.fileManager.FileManager;
import com.lanviza.modules.logs.LogFileReader;
import com.lanviza.modules.logs.LogListener;
import com.lanviza.modules.logs.LogReader;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.logs.RedundantLogsFilter;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.Device;
import com.lanviza.utils.Encipher;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.Strings;
import com.lanviza.utils.TouchHelper;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running SDK. It asks the app server for a session and joins the session, the event queue,
 * the lifecycle tracking, the crash handler and the modules. The server's answer and the
 * lifecycle events are handled on the main thread.
 */
public class Engine implements AppStateProvider {

    /**
     * Developer option that points the SDK at another app server.
     */
    public static final String APP_SERVER_ENDPOINT_OPTION = "app-server-endpoint";
    /**
     * Used when the developer options give no value for the app-server endpoint option.
     */
    static final String DEFAULT_APP_SERVER_ENDPOINT = "https://app.lanviza.com/services/";

    /**
     * Type code of the events logListener builds from accepted log lines.
     */
    private static final int EVENT_TYPE_LOG = 1;
    /**
     * Meta event code queued with each activity change.
     */
    private static final int META_ACTIVITY_CHANGED = 1;
    // The screenshot task waits out its own interval, so it is polled often.
    private static final long SCREENSHOT_TICK = 100;

    private final Context context;
    private final String appToken;
    private final DeveloperOptions developerOptions;
    /**
     * Server callbacks are posted here so session setup runs on the same thread as the lifecycle
     * callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RestClientFactory restClientFactory = new RestClientFactory();
    private final RestClient appClient;
    /**
     * Exists from construction, but gets its token and client only in onSessionStarted through
     * init.
     */
    private final Session session = new Session();
    private final EventQueue eventQueue = new EventQueue();
    private final HiddenViews hiddenViews = new HiddenViews();
    private final Analytics analytics = new Analytics();
    private final LanviZa.LogEventFilter logEventFilter = new RedundantLogsFilter();
    private final FileManager fileManager = new FileManager(this);
    private final LastCrashReporter lastCrashReporter = new LastCrashReporter();
    /**
     * A fixed-size list; each module callback reaches the three modules in this order.
     */
    private final List<LifecycleCallbacks> modules = Arrays.asList(fileManager, lastCrashReporter, new LastScreenshotReporter(this));
    private final AudioReporter audioReporter = new AudioReporter(this);
    private final CrashReporter crashReporter;
    private final Lifecycle lifecycle;

    /**
     * Replaced whole when the session starts; volatile so getOptions on other threads sees the new
     * object.
     */
    private volatile Options options;
    /**
     * Written on the main thread and, through stopSession, on the recorder timer thread. onCrash
     * reads it on whichever thread crashes.
     */
    private volatile boolean validSession = false;
    // Set once the session's options are known, whether the session started or not.
    private boolean recordingInput = false;
    private String currentActivityName;
    /**
     * Null until a session with video enabled starts, and stays null offline, so sendBitmap drops
     * frames then.
     */
    private UpdateScreenShotTask screenshotTask;
    // Kept for the screenshot task, which the session makes later.
    private volatile Runnable externalScreenshotProvider;
    private LogReader logReader;
    private AutoUpdateObject autoUpdateObject;

    public Engine(Context context, String appToken, DeveloperOptions developerOptions) {
        // The application context is kept so the Engine holds no activity; the cast to Application
        // in begin relies on it.
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        this.developerOptions = developerOptions;
        this.appClient = restClientFactory.getRestClient(developerOptions.get(APP_SERVER_ENDPOINT_OPTION, DEFAULT_APP_SERVER_ENDPOINT));
        // An empty list means developer options alone. These options serve until the server
        // answers, and for the whole run in offline mode.
        this.options = new OptionsParser(this.context, developerOptions).parseSessionOptions(new String[0]);
        // filesDirPath needs context, which is why context is assigned first.
        this.crashReporter = new CrashReporter(appClient, filesDirPath());
        // Given the app's own context, so an activity that begins the SDK counts as current.
        this.lifecycle = new Lifecycle(context, appCallbacks);
    }

    /**
     * An Engine made only for getDistributionStatus never runs this, so none of this setup happens
     * for it.
     */
    public void begin() {
        analytics.trackMethod("begin");
        NetworkStatus.init((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        ((Application) context).registerActivityLifecycleCallbacks(lifecycle);
        // The queue learns its storage folder before it can start on either the success or the
        // failure path.
        eventQueue.setPersistentLocation(filesDirPath());
        analytics.setEventQueue(eventQueue);

        // The crash handler is on unless the developer options set enableCrashReporter to false;
        // the default is true.
        if (developerOptions.isTrue("enableCrashReporter", true)) {
            CrashHelper.install(new CrashDelegate() {
                @Override
                public void didCrash(Thread thread, Throwable throwable) {
                    onCrash(thread, throwable);
                }
            });
        }

        RequestParams params = new RequestParams();
        params.put(Strings.TOKEN, appToken);
        params.put(Strings.AGENT_VERSION, Config.BUILD + "-" + Config.SDK_VERSION);
        params.put(Strings.VERSION, String.valueOf(2));
        params.put("platform", getPlatform());
        params.put("bundleVersion", getBundleVersion());
        params.put("bundleShortVersion", getBundleShortVersion());
        params.put("bundleIdentifier", getBundleIdentifier());
        // String.valueOf turns a null result into the text "null".
        params.put("deviceData", String.valueOf(new Device().getDeviceData(context)));

        // The response handler may run off the main thread, so both outcomes are reposted to
        // mainHandler.
        appClient.startSession(params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String content) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSessionStarted(content);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.w(Config.TAG, "Could not start a session: " + error.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStartSessionFailure();
                    }
                });
            }
        });
    }

    /**
     * A JSONException from parsing, from building the asset or from a missing sessionToken takes
     * the offline path and returns. validSession stays false and the options stay the defaults.
     */
    private void onSessionStarted(String content) {
        final JSONObject answer;
        final SessionAsset asset;
        try {
            answer = new JSONObject(content);
            asset = new SessionAsset(context, answer, appClient.getEndpoint());
            session.init(answer.getString("sessionToken"), restClientFactory, asset.getServerEndpoint());
        } catch (JSONException e) {
            Log.e(Config.TAG, "Unreadable session answer: " + Strings.clean(content), e);
            onStartSessionFailure();
            return;
        }
        Log.i(Config.TAG, "Session started");

        // The options string is split on commas, so "x,y" gives two entries; an empty string gives
        // a single empty entry.
        options = new OptionsParser(context, developerOptions).parseSessionOptions(asset.getOptions().split(","));
        // Set before the queue starts and before the modules are told, so both see a valid
        // session.
        validSession = true;
        eventQueue.setOptions(options);
        eventQueue.setRestClient(session.getRestClient());
        eventQueue.setSession(session);
        // The queue gets its options, client and session before it starts.
        eventQueue.start();

        // When the asset yields an earlier token for this app token, a close request goes out for
        // it before the current token is stored for the next launch.
        String previousSessionToken = asset.pullPreviousSessionToken(appToken);
        if (previousSessionToken != null) {
            asset.sendClosePreviousSession(previousSessionToken);
        }
        asset.setCurrentSessionToken(session.getToken(), appToken);

        crashReporter.uploadStackTraces();
        FeedbackReporter.uploadFeedback(filesDirPath(), appClient);
        // Every module gets onStartNewSession before any module gets onSessionStarted.
        for (LifecycleCallbacks module : modules) {
            module.onStartNewSession(context);
        }
        for (LifecycleCallbacks module : modules) {
            module.onSessionStarted(context, answer);
        }

        if (options.isVideoEnabled()) {
            screenshotTask = new UpdateScreenShotTask(eventQueue, options, this, lifecycle, screenshotCallback);
            // The app may already be in the background when the task is made, so its paused state
            // comes from the lifecycle now rather than from the next callback.
            screenshotTask.setSessionPaused(lifecycle.isAppInBackground());
            // Applies a provider that was set before the task existed.
            if (externalScreenshotProvider != null) {
                screenshotTask.setExternalScreenshotProvider(externalScreenshotProvider);
            }
            String key = answer.optString("encryptionKey");
            // optString gives an empty string when the key is absent, so no Encipher is made.
            if (!TextUtils.isEmpty(key)) {
                try {
                    screenshotTask.setEncipher(new Encipher(key));
                } catch (GeneralSecurityException e) {
                    Log.e(Config.TAG, "Unusable encryption key, screenshots go unencrypted", e);
                }
            }
            // The first run is immediate, on the session's recorder timer thread rather than the
            // main thread.
            session.getRecorderTimer().schedule(screenshotTask, 0, SCREENSHOT_TICK);
        }

        if (options.isLogcatEnabled()) {
            startLogReader(new LogcatReader(logListener));
        }

        JSONObject update = answer.optJSONObject("autoUpdate");
        // When a prompt is due it is offered on the current activity now and again on each resume,
        // through appCallbacks.
        if (update != null && !options.isIgnoreAutoUpdate()) {
            autoUpdateObject = new AutoUpdateObject(autoUpdateListener);
            autoUpdateObject.setData(update);
            showNewVersionDialog(lifecycle.getCurrentActivity());
        }

        // A cap of 0 or -1 schedules nothing. A cap of 900000 runs stopSession after 15 minutes,
        // on the timer thread.
        if (options.getSessionLengthCap() > 0) {
            session.getRecorderTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.i(Config.TAG, "Session reached its maximum length");
                    stopSession();
                }
            }, options.getSessionLengthCap());
        }

        // Runs last, once the session's options are in place.
        startRecordingInput();
    }

    /**
     * Without a server, events are written to disk and attached files are refused.
     */
    private void onStartSessionFailure() {
        // The queue keeps the construction-time options and gets no client or session.
        eventQueue.setOptions(options);
        eventQueue.setSession(null);
        eventQueue.setOfflineMode();
        eventQueue.start();
        for (LifecycleCallbacks module : modules) {
            module.onStartSessionFailure();
        }
        startRecordingInput();
    }

    void stopSession() {
        // Cleared first, so isValidSession reports false while the task, the reader and the
        // modules stop.
        validSession = false;
        if (screenshotTask != null) {
            screenshotTask.cancel();
            screenshotTask.quit();
        }
        if (logReader != null) {
            logReader.quit();
        }
        for (LifecycleCallbacks module : modules) {
            module.onStopSession();
        }
        eventQueue.quit();
    }

    /**
     * Takes a last screenshot first so every module's onCrash gets it. The stack trace is tagged
     * with the session token only while the session is valid, and with null otherwise.
     */
    private void onCrash(Thread thread, Throwable throwable) {
        BitmapAndViewNode lastScreen = UpdateScreenShotTask.takeScreenshot(this, lifecycle);
        for (LifecycleCallbacks module : modules) {
            module.onCrash(context, lastScreen);
        }
        eventQueue.didCrash();

        Map<String, String> crashData = new HashMap<String, String>();
        crashData.put(Strings.TOKEN, appToken);
        crashData.put("thread", thread.getName());
        // Milliseconds since the epoch.
        crashData.put("timestamp", String.valueOf(System.currentTimeMillis()));
        crashData.put("stackTrace", Log.getStackTraceString(throwable));
        crashReporter.uploadStackTrace(validSession ? session.getToken() : null, crashData);
    }

    /**
     * Serves both the logcat reader and its file fallback; logReader always holds the latest,
     * which is the one stopSession quits.
     */
    private void startLogReader(LogReader reader) {
        logReader = reader;
        reader.start();
    }

    /**
     * Touches are recorded with the session's options, so only once they are known.
     */
    private void startRecordingInput() {
        // Set before the touch helper is installed, so activities resumed later also get one
        // through onActivityResumed.
        recordingInput = true;
        Activity activity = lifecycle.getCurrentActivity();
        if (activity != null) {
            installTouchHelper(activity);
        }
    }

    private void installTouchHelper(Activity activity) {
        // Installed on the content root with the current options and hidden views.
        TouchHelper.installTouchCallback(activity.findViewById(android.R.id.content), eventQueue, options, hiddenViews);
    }

    private void showNewVersionDialog(Activity activity) {
        // autoUpdateObject is null until a session answer carries an update.
        if (autoUpdateObject != null && autoUpdateObject.isDialogShouldBeVisible()) {
            // The dialog shows only when the second argument is false, that is in the foreground.
            autoUpdateObject.showNewVersionDialog(activity, lifecycle.isAppInBackground());
        }
    }

    /**
     * Field initialisers run before the constructor body, so this is already set when the
     * constructor hands it to Lifecycle.
     */
    private final LifecycleCallbacks appCallbacks = new LifecycleCallbacks() {
        @Override
        public void appMovedToForeground(Activity activity) {
            // The null check covers the time before a session starts and sessions without video.
            if (screenshotTask != null) {
                screenshotTask.setSessionPaused(false);
            }
        }

        @Override
        public void appMovedToBackground() {
            if (screenshotTask != null) {
                screenshotTask.setSessionPaused(true);
            }
        }

        @Override
        public void onActivityChanged(String activityName) {
            currentActivityName = activityName;
            // Each change is also queued as a meta event.
            eventQueue.addMetaEvent(META_ACTIVITY_CHANGED, "activity", activityName);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Before the options are known, resumed activities get no touch helper;
            // startRecordingInput covers the current one later.
            if (recordingInput) {
                installTouchHelper(activity);
            }
            showNewVersionDialog(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Dismissed on pause so it is not left on a paused activity; onActivityResumed offers
            // it again.
            if (autoUpdateObject != null) {
                autoUpdateObject.dismissNewVersionDialog();
            }
        }
    };

    private final UpdateScreenShotTask.UpdateScreenShotTaskCallback screenshotCallback = new UpdateScreenShotTask.UpdateScreenShotTaskCallback() {
        @Override
        public void onNetworkUnavailable() {
            // Screenshot upload outcomes drive the session's network flag: a failure clears it and
            // the next success sets it again.
            session.setNetworkAvailable(false);
        }

        @Override
        public void onScreenshotTooLong(long screenshotTime) {
            Log.d(Config.TAG, "Screenshot took " + screenshotTime + " ms");
        }

        @Override
        public void onScreenshotSentSuccessfully(int screenshotSize) {
            session.setNetworkAvailable(true);
        }
    };

    private final LogListener logListener = new LogListener() {
        @Override
        public void onNewLog(long time, String level, String tag, String text) {
            // The filter decides; accepted lines become events of the log type with four fields.
            if (logEventFilter.accept(level, tag, text)) {
                Map<String, Object> data = new HashMap<String, Object>(4);
                data.put("time", time);
                data.put("level", level);
                data.put("tag", tag);
                data.put("text", text);
                eventQueue.add(new Event(EVENT_TYPE_LOG, data));
            }
        }

        @Override
        public void onLogFailure() {
            // Only a failing logcat reader falls back to the file reader, which reports to this
            // same listener; a failing file reader is not replaced.
            if (logReader instanceof LogcatReader) {
                Log.d(Config.TAG, "No logs from logcat, reading " + LogFileReader.DEV_LOG_MAIN);
                startLogReader(new LogFileReader(this));
            }
        }
    };

    private final AutoUpdateObject.AutoUpdateListener autoUpdateListener = new AutoUpdateObject.AutoUpdateListener() {
        @Override
        public void onError(int reason) {
            Log.d(Config.TAG, "No upgrade, reason " + reason);
        }

        @Override
        public void onDownloadStarted() {
            Log.d(Config.TAG, "Downloading the new version");
        }

        @Override
        public void onCompleted() {
            Log.d(Config.TAG, "New version downloaded");
        }
    };

    public void attachFile(File file) {
        analytics.trackMethod("attachFile");
        fileManager.onAttachFile(file);
    }

    public void hideView(View view) {
        analytics.trackMethod("hideView");
        hiddenViews.hide(view);
    }

    public boolean didLastSessionCrash(Context context) {
        analytics.trackMethod("didLastSessionCrash");
        return lastCrashReporter.didLastSessionCrash(context);
    }

    public long lastSessionCrashedTime(Context context) {
        analytics.trackMethod("lastSessionCrashedTime");
        return lastCrashReporter.lastSessionCrashedTime(context);
    }

    public void sendAudioRecording(AudioSample sample) {
        analytics.trackMethod("sendAudioRecording");
        audioReporter.sendAudioRecording(sample);
    }

    public void setExternalScreenshotProvider(Runnable provider) {
        analytics.trackMethod("setExternalScreenshotProvider");
        // Stored so that onSessionStarted can apply it if the task does not exist yet.
        externalScreenshotProvider = provider;
        // Read once into a local, so the null check and the call use the same task.
        UpdateScreenShotTask task = screenshotTask;
        if (task != null) {
            task.setExternalScreenshotProvider(provider);
        }
    }

    public void sendBitmap(Bitmap bitmap) {
        analytics.trackMethod("sendBitmap");
        UpdateScreenShotTask task = screenshotTask;
        // Without a task, whether because video is off, the SDK is offline or no session has
        // started, the bitmap is dropped.
        if (task != null) {
            task.sendBitmap(bitmap);
        }
    }

    public void getDistributionStatus(String appToken, DistributionStatusListener listener) {
        analytics.trackMethod("getDistributionStatus");
        // Builds a new DistributionModule on the app client for each call; it works without begin.
        new DistributionModule(this, appClient).getDistributionStatus(appToken, listener);
    }

    @Override
    public Session session() {
        return session;
    }

    @Override
    public RestClient getAppClient() {
        return appClient;
    }

    @Override
    public String filesDirPath() {
        // Resolved on each call from the application context.
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public RestClientFactory getRestClientFactory() {
        return restClientFactory;
    }

    @Override
    public boolean isValidSession() {
        // False before the server answers, in offline mode and after stopSession.
        return validSession;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public String getCurrentActivityName() {
        return currentActivityName;
    }

    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public String getBundleVersion() {
        return String.valueOf(PackageUtils.getVersionCode(context));
    }

    @Override
    public String getBundleShortVersion() {
        return PackageUtils.getVersionName(context);
    }

    @Override
    public String getBundleIdentifier() {
        return PackageUtils.getPackageName(context);
    }

    @Override
    public EventQueue getEventQueue() {
        return eventQueue;
    }

    @Override
    public HiddenViews getHiddenViews() {
        return hiddenViews;
    }
}
