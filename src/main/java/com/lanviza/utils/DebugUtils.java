/*
 * Debug logging that writes its arguments one per line and tags each message with the calling
 * class, method and line. log hands the text to logDebug, along with a trailing Throwable if there
 * is one. logDebug is gated by a fixed string check, and past it writes only for callers whose
 * class carries the LogMe annotation.
 */
package com.lanviza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.lanviza.Config;

import java.util.concurrent.atomic.AtomicBoolean;

public class DebugUtils {

	public @interface LogMe {
	}

	@SuppressLint("MissingPermission")
	public static void keepScreenOn(final Activity activity) {
	}

	private static AtomicBoolean isRunningTest;

	private synchronized static boolean isRunningTest() {

		if (isRunningTest == null) {

			boolean res;
			try {
				Class.forName("android.support.test.espresso.Espresso");
				res = true;
				log("Running in tests");
			} catch (ClassNotFoundException e) {
				res = false;
			}

			isRunningTest = new AtomicBoolean(res);
		}

		return isRunningTest.get();
	}

	public static void log(Object... args) {

		StringBuilder sb = new StringBuilder("");

		for (Object p : args) {
			sb.append(p.toString());
			sb.append('\n');
		}


		// Give at least one argument, and every argument must be non-null. A trailing Throwable is
		// also passed on, so its stack trace is logged.
		if (args[args.length - 1] instanceof Throwable) {
			Throwable e = (Throwable) args[args.length - 1];
			logDebug(sb.toString(), e);
		} else {
			logDebug(sb.toString(), null);
		}
	}

	private static void logDebug(String msg, Throwable e) {

		StackTraceElement caller = null;

		if ("release".contains("debug")) {

			// The caller is found at a fixed stack depth, so adding a call level between the
			// caller and this method would make it report the wrong frame.
			caller = Thread.currentThread().getStackTrace()[4];
			String callerClassName = caller.getClassName();

			boolean shouldLog = false;

			try {
				shouldLog = Class.forName(callerClassName).getAnnotation(LogMe.class) != null;
			} catch (ClassNotFoundException e1) {
			}

			if (shouldLog) {

				final String callerMethodString = caller.getMethodName();
				final int callerLineNumber = caller.getLineNumber();

				if (e != null) {
					Log.e(Config.DEBUG_TAG, callerClassName.substring(callerClassName.lastIndexOf(".") + 1) + "." +
							callerMethodString + "():" +
							callerLineNumber + " " +
							msg, e);
				} else {
					Log.d(Config.DEBUG_TAG, callerClassName.substring(callerClassName.lastIndexOf(".") + 1) + "." +
							callerMethodString + "():" +
							callerLineNumber + " " +
							msg);
				}
			}
		}
	}
}
