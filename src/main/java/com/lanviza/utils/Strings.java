package com.lanviza.utils;

/**
 * Request keys, class and field names looked up by reflection, commands and log messages.
 */
public class Strings {

    public static final String ACTIVITY_NAME = "activityName";
    public static final String AGENT_VERSION = "agentVersion";
    public static final String TOKEN = "token";
    public static final String VERSION = "version";

    public static final String UNITY_PLAYER_VIEW = "com.unity3d.player.UnityPlayer";
    /**
     * Type of the player's field that holds the events run on its GL thread.
     */
    public static final String UNITY_CONCURRENT_LINKED_QUEUE = "java.util.concurrent.ConcurrentLinkedQueue";
    public static final String AIR_WINDOW_SURFACE_VIEW = "com.adobe.air.AIRWindowSurfaceView";
    public static final String CORONA_SURFACE_VIEW = "com.ansca.corona.CoronaGLSurfaceView";
    /**
     * Matched as a class name prefix.
     */
    public static final String COM_GOOGLE_ADS_AD_VIEW = "com.google.ads.AdView";
    public static final String LANVIZA_FLUTTER_PLUGIN = "com.lanviza.flutter.LanviZaFlutterPlugin";
    public static final String M_SURFACE_HOLDER = "mSurfaceHolder";

    /**
     * Prints each entry as "MM-dd HH:mm:ss.SSS L/Tag( pid): message", the format LogcatReader
     * parses.
     */
    public static final String LOGCAT_CMDLINE_TIME = "logcat -v time";

    public static final String AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED = "AIRWindowSurfaceView is now patched: ";
    public static final String BLACK_SCREENSHOT_IGNORING = "Screenshot is all black, ignoring it";
    public static final String CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT = "Caught an error while sending a screenshot";
    public static final String CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME = "Converting mSurfaceHolder to our own class for the first time";
    public static final String COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR = "Could not allocate the screenshot bitmap: out of memory";
    public static final String EXCEPTION_WHILE_DRAWING_VIEW_TREE = "Exception while drawing the view tree";

    /**
     * Removes control characters, line breaks among them, so a value cannot forge log lines or
     * break a file name. Ordinary text and paths stay as they are; null stays null.
     */
    public static String clean(String value) {
        return value == null ? null : value.replaceAll("[\\p{Cntrl}\\u2028\\u2029]", "");
    }
}
