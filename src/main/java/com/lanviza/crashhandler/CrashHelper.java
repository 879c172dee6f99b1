/*
 * Routes uncaught exceptions from all threads through one static handler, so a delegate can act on
 * the first crash before the crash is passed to the handler that was the default when install ran.
 * All state is static and shared by every caller.
 */
package com.lanviza.crashhandler;

public class CrashHelper {

    /**
     * Set by the first crash and never cleared, so the delegate sees at most one crash.
     */
    private static boolean appCrashed = false;

    public static boolean hasAppCrashed() {
        return appCrashed;
    }

    private static CrashDelegate delegate;

    private static Thread.UncaughtExceptionHandler exceptionHandler = null;
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

    /**
     * Install compares against this one constant instance, so a repeat install does not save this
     * handler as the previous one.
     */
    private static final Thread.UncaughtExceptionHandler EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            CrashHelper.onCrash(thread, ex);
        }
    };

    public static void install(CrashDelegate crashDelegate) {

        delegate = crashDelegate;

        // When another handler is the default, the saved handlers shift: the older saved one moves
        // to defaultExceptionHandler, and the current default becomes exceptionHandler.
        if (Thread.getDefaultUncaughtExceptionHandler() != EXCEPTION_HANDLER) {
            defaultExceptionHandler = exceptionHandler;
            exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(EXCEPTION_HANDLER);
        }
    }

    public static void uninstall() {

        // Restores the handler saved by install and leaves the delegate set.
        if (null != exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
    }

    /**
     * Only the first crash reaches the delegate. Later ones go straight to
     * defaultExceptionHandler, or, after a single install, to the handler from install time.
     */
    private static void onCrash(Thread t, Throwable e) {

        if (appCrashed) {
            (defaultExceptionHandler != null ? defaultExceptionHandler : exceptionHandler).uncaughtException(t, e);
            return;
        }

        appCrashed = true;

        if (null != delegate) {
            delegate.didCrash(t, e);
        }

        exceptionHandler.uncaughtException(t, e);
    }


}
