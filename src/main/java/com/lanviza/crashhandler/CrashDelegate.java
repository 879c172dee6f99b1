package com.lanviza.crashhandler;

/**
 * Told once, on the crashing thread, before the app's own handler runs.
 */
public interface CrashDelegate {

    void didCrash(Thread thread, Throwable throwable);
}
