package com.lanviza.appState;

import android.app.Activity;
import android.content.Context;

import com.lanviza.modules.capture.BitmapAndViewNode;

import org.json.JSONObject;

import java.io.File;

/**
 * App and session events. Every method does nothing here, so a module overrides only those it
 * needs.
 */
public abstract class LifecycleCallbacks {

    public void appMovedToForeground(Activity activity) {
    }

    public void appMovedToBackground() {
    }

    public void onActivityChanged(String activityName) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    /**
     * A session was started on the server, before the modules are told it is running.
     */
    public void onStartNewSession(Context context) {
    }

    /**
     * The session runs; settings is the server's answer.
     */
    public void onSessionStarted(Context context, JSONObject settings) {
    }

    /**
     * The server could not be reached, so the SDK works offline.
     */
    public void onStartSessionFailure() {
    }

    public void onAttachFile(File file) {
    }

    public void onStopSession() {
    }

    /**
     * The app is crashing; bitmapAndViewNode is its last screen, or null.
     */
    public void onCrash(Context context, BitmapAndViewNode bitmapAndViewNode) {
    }
}
