package com.lanviza.config;

/**
 * The session's options, as the server sent them and developer options changed them.
 */
public interface Options {

    boolean isDataOnlyWifiEnabled();

    boolean isVideoEnabled();

    boolean isVideoOnlyWifiEnabled();

    boolean isLogcatEnabled();

    boolean isHideUserInputEnabled();

    boolean isInvalidateOnScreenshotEnabled();

    boolean isInvalidateNativescriptEnabled();

    boolean isInvalidateAppBarEnabled();

    boolean isRecordingTextOnScreen();

    boolean isRecordingViewTree();

    boolean isUserInteractionsEnabled();

    boolean isIgnoreAutoUpdate();

    /**
     * JPEG quality of screenshots, 0 to 100.
     */
    int getJpegQuality();

    /**
     * Factor applied to the screen size for screenshots and touch coordinates.
     */
    float getVideoScaling();

    /**
     * Milliseconds between screenshots.
     */
    long getScreenshotInterval();

    /**
     * Milliseconds after which the session stops, -1 for unlimited.
     */
    long getSessionLengthCap();
}
