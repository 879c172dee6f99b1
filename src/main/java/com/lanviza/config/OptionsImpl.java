/*
 * Holds one session's options as plain fields, with a setter for each. The Options getters return
 * the stored values unchanged, with no range checks, so what a setter stores is what readers see.
 * Only part of the fields have a getter on Options. Fields without an initialiser keep Java's
 * defaults: false, 0 for the int count, and so on. Engine builds a fresh instance when the session
 * starts and swaps it in whole, so one instance's values hold for the whole time it is in use.
 */
package com.lanviza.config;

/**
 * Options of one session. The defaults are OptionsParser's: high JPEG quality (72), scaling 1,
 * 1000 ms between screenshots and a 15 minute session cap; every flag starts off.
 */
public class OptionsImpl implements Options {

    private boolean anonymousEnabled;
    private boolean anrEnabled;
    private boolean batteryEnabled;
    private boolean cpuEnabled;
    private boolean dataOnlyWifiEnabled;
    private boolean feedbackFooterDisabled;
    private boolean frontCameraVideoEnabled;
    private boolean gpsEnabled;
    private boolean hideUserInputEnabled;
    private boolean ignoreAutoUpdate;
    private boolean invalidateAppBarEnabled;
    private boolean invalidateNativescriptEnabled;
    private boolean invalidateOnScreenshotEnabled;
    /**
     * Not clamped: a value outside 0 to 100 given to the setter reaches getJpegQuality as it is.
     */
    private int jpegQuality = 72;
    private boolean logcatEnabled;
    /**
     * An int count with no initialiser, so it starts at 0.
     */
    private int maxShakesAllowed;
    private boolean memoryEnabled;
    private boolean microphoneEnabled;
    private boolean networkEnabled;
    private boolean phoneSignalEnabled;
    private boolean recordAudioEnabled;
    private boolean recordOnBackgroundEnabled;
    private boolean recordTextOnScreen;
    private boolean recordViewTree;
    /**
     * Engine polls the screenshot task every 100 ms, and the task waits this interval between
     * screenshots. A smaller value therefore means more frequent captures, bounded by that tick.
     */
    private long screenshotInterval = 1000;
    /**
     * 15 * 60 * 1000 = 900000 ms. The product is computed in int and fits, then widens to long.
     * Engine schedules stopSession after this many milliseconds only when the value is above zero.
     */
    private long sessionLengthCap = 15 * 60 * 1000;
    private boolean shakeForFeedbackEnabled;
    private boolean testerEmailVerifyNeeded;
    private boolean userInteractionsEnabled;
    private boolean videoEnabled;
    private boolean videoOnlyWifiEnabled;
    /**
     * Multiplies the screen size: 1 keeps full size, and 0.5 would halve both width and height of
     * screenshots and touch coordinates.
     */
    private float videoScaling = 1;
    private boolean wifiEnabled;

    public void setAnonymousEnabled(boolean anonymousEnabled) {
        this.anonymousEnabled = anonymousEnabled;
    }

    public void setAnrEnabled(boolean anrEnabled) {
        this.anrEnabled = anrEnabled;
    }

    public void setBatteryEnabled(boolean batteryEnabled) {
        this.batteryEnabled = batteryEnabled;
    }

    public void setCpuEnabled(boolean cpuEnabled) {
        this.cpuEnabled = cpuEnabled;
    }

    public void setDataOnlyWifiEnabled(boolean dataOnlyWifiEnabled) {
        this.dataOnlyWifiEnabled = dataOnlyWifiEnabled;
    }

    @Override
    public boolean isDataOnlyWifiEnabled() {
        // Read through the Options interface, so the event queue Engine configures with these
        // options sees the stored flag.
        return dataOnlyWifiEnabled;
    }

    public void setFeedbackFooterDisabled(boolean feedbackFooterDisabled) {
        this.feedbackFooterDisabled = feedbackFooterDisabled;
    }

    public void setFrontCameraVideoEnabled(boolean frontCameraVideoEnabled) {
        this.frontCameraVideoEnabled = frontCameraVideoEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void setHideUserInputEnabled(boolean hideUserInputEnabled) {
        this.hideUserInputEnabled = hideUserInputEnabled;
    }

    @Override
    public boolean isHideUserInputEnabled() {
        return hideUserInputEnabled;
    }

    public void setIgnoreAutoUpdate(boolean ignoreAutoUpdate) {
        this.ignoreAutoUpdate = ignoreAutoUpdate;
    }

    @Override
    public boolean isIgnoreAutoUpdate() {
        // True keeps Engine from building the update prompt even when the server's answer carries
        // an autoUpdate object.
        return ignoreAutoUpdate;
    }

    public void setInvalidateAppBarEnabled(boolean invalidateAppBarEnabled) {
        this.invalidateAppBarEnabled = invalidateAppBarEnabled;
    }

    @Override
    public boolean isInvalidateAppBarEnabled() {
        return invalidateAppBarEnabled;
    }

    public void setInvalidateNativescriptEnabled(boolean invalidateNativescriptEnabled) {
        this.invalidateNativescriptEnabled = invalidateNativescriptEnabled;
    }

    @Override
    public boolean isInvalidateNativescriptEnabled() {
        return invalidateNativescriptEnabled;
    }

    public void setInvalidateOnScreenshotEnabled(boolean invalidateOnScreenshotEnabled) {
        this.invalidateOnScreenshotEnabled = invalidateOnScreenshotEnabled;
    }

    @Override
    public boolean isInvalidateOnScreenshotEnabled() {
        return invalidateOnScreenshotEnabled;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    @Override
    public int getJpegQuality() {
        return jpegQuality;
    }

    public void setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

    @Override
    public boolean isLogcatEnabled() {
        // Engine checks this once, when the session starts, to decide whether to start the logcat
        // reader.
        return logcatEnabled;
    }

    public void setMaxShakesAllowed(int maxShakesAllowed) {
        this.maxShakesAllowed = maxShakesAllowed;
    }

    public void setMemoryEnabled(boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
    }

    public void setMicrophoneEnabled(boolean microphoneEnabled) {
        this.microphoneEnabled = microphoneEnabled;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    public void setPhoneSignalEnabled(boolean phoneSignalEnabled) {
        this.phoneSignalEnabled = phoneSignalEnabled;
    }

    public void setRecordAudioEnabled(boolean recordAudioEnabled) {
        this.recordAudioEnabled = recordAudioEnabled;
    }

    public void setRecordOnBackgroundEnabled(boolean recordOnBackgroundEnabled) {
        this.recordOnBackgroundEnabled = recordOnBackgroundEnabled;
    }

    public void setRecordTextOnScreen(boolean recordTextOnScreen) {
        this.recordTextOnScreen = recordTextOnScreen;
    }

    @Override
    public boolean isRecordingTextOnScreen() {
        return recordTextOnScreen;
    }

    public void setRecordViewTree(boolean recordViewTree) {
        this.recordViewTree = recordViewTree;
    }

    @Override
    public boolean isRecordingViewTree() {
        return recordViewTree;
    }

    /**
     * No lower bound is enforced; zero or negative values are stored as given.
     */
    public void setScreenshotInterval(long screenshotInterval) {
        this.screenshotInterval = screenshotInterval;
    }

    @Override
    public long getScreenshotInterval() {
        return screenshotInterval;
    }

    /**
     * Values of 0 or below make Engine skip the stop timer, so such a session has no cap.
     */
    public void setSessionLengthCap(long sessionLengthCap) {
        this.sessionLengthCap = sessionLengthCap;
    }

    @Override
    public long getSessionLengthCap() {
        return sessionLengthCap;
    }

    public void setShakeForFeedbackEnabled(boolean shakeForFeedbackEnabled) {
        this.shakeForFeedbackEnabled = shakeForFeedbackEnabled;
    }

    public void setTesterEmailVerifyNeeded(boolean testerEmailVerifyNeeded) {
        this.testerEmailVerifyNeeded = testerEmailVerifyNeeded;
    }

    public void setUserInteractionsEnabled(boolean userInteractionsEnabled) {
        this.userInteractionsEnabled = userInteractionsEnabled;
    }

    @Override
    public boolean isUserInteractionsEnabled() {
        return userInteractionsEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /**
     * Engine reads this once at session start to decide whether to create and schedule the
     * screenshot task; a later change does not start or stop one.
     */
    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoOnlyWifiEnabled(boolean videoOnlyWifiEnabled) {
        this.videoOnlyWifiEnabled = videoOnlyWifiEnabled;
    }

    @Override
    public boolean isVideoOnlyWifiEnabled() {
        return videoOnlyWifiEnabled;
    }

    /**
     * Stored without checks; a value of 0 is kept as 0.
     */
    public void setVideoScaling(float videoScaling) {
        this.videoScaling = videoScaling;
    }

    @Override
    public float getVideoScaling() {
        return videoScaling;
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }
}
