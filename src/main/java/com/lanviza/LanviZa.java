package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.lanviza.engine.Engine;
import com.lanviza.modules.audio.AudioSample;

import java.io.File;

/**
 * The SDK's entry point. The app calls begin once, for example in Application.onCreate or its
 * first activity's onCreate; the SDK then records the session on its own.
 */
public class LanviZa {

    /**
     * Decides which log lines become events.
     */
    public interface LogEventFilter {

        /**
         * @return false to drop the line
         */
        boolean accept(String level, String tag, String body);
    }

    static Engine engine;

    public static void begin(Context context, String appToken) {
        begin(context, appToken, new DeveloperOptions());
    }

    /**
     * Later calls are ignored while the SDK runs.
     */
    public static synchronized void begin(Context context, String appToken, DeveloperOptions developerOptions) {
        if (engine != null) {
            Log.w(Config.TAG, "LanviZa has already begun");
            return;
        }
        engine = new Engine(context, appToken, developerOptions != null ? developerOptions : new DeveloperOptions());
        engine.begin();
    }

    /**
     * Uploads the file with the session, as FileManager's rules allow.
     */
    public static void attachFile(File file) {
        if (engine == null) {
            Log.e(Config.TAG, "Call LanviZa.begin before attachFile");
            return;
        }
        engine.attachFile(file);
    }

    /**
     * Keeps the view out of screenshots and its touches out of the recording.
     */
    public static void hideView(View view) {
        if (engine == null) {
            Log.e(Config.TAG, "Call LanviZa.begin before hideView");
            return;
        }
        engine.hideView(view);
    }

    /**
     * True for the session after a session that crashed.
     */
    public static boolean didLastSessionCrash(Context context) {
        if (engine == null) {
            Log.e(Config.TAG, "Call LanviZa.begin before didLastSessionCrash");
            return false;
        }
        return engine.didLastSessionCrash(context);
    }

    /**
     * When the last crash happened, in milliseconds since the epoch, or -1.
     */
    public static long lastSessionCrashedTime(Context context) {
        if (engine == null) {
            Log.e(Config.TAG, "Call LanviZa.begin before lastSessionCrashedTime");
            return -1L;
        }
        return engine.lastSessionCrashedTime(context);
    }

    /**
     * Uploads the recorded audio with the session; dropped while no session runs.
     */
    public static void sendAudioRecording(AudioSample sample) {
        if (engine == null) {
            Log.e(Config.TAG, "Call LanviZa.begin before sendAudioRecording");
            return;
        }
        engine.sendAudioRecording(sample);
    }

    /**
     * The recorder runs the provider instead of capturing the screen; the provider hands the
     * frame back through sendBitmap.
     */
    public static void setExternalScreenshotProvider(Runnable provider) {
        if (engine == null) {
            Log.e(Config.TAG, "Call LanviZa.begin before setExternalScreenshotProvider");
            return;
        }
        engine.setExternalScreenshotProvider(provider);
    }

    public static void sendBitmap(Bitmap bitmap) {
        if (engine == null) {
            Log.e(Config.TAG, "Call LanviZa.begin before sendBitmap");
            return;
        }
        engine.sendBitmap(bitmap);
    }

    /**
     * Asks the app server whether this build is distributed and has an update.
     */
    public static void getDistributionStatus(Context context, String appToken, DistributionStatusListener listener) {
        Engine current = engine != null ? engine : new Engine(context, appToken, new DeveloperOptions());
        current.getDistributionStatus(appToken, listener);
    }
}
