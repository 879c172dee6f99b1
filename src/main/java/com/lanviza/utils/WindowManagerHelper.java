/*
 * Reaches Android framework internals by reflection to list the decor views of all windows in the
 * process and to find the Window behind a view. The static block picks the window-manager class,
 * and the name of its singleton field, by API level; getWindowDecorViews reads that singleton's
 * mViews. getWindowFromView tries an Activity context first, then reflection that depends on the
 * API level, and falls back to scanning the main ActivityThread's activities. Failures inside
 * those lookups produce an empty array or null rather than an exception.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class WindowManagerHelper {

	private static Class windowManagerClass;
	private static String windowManagerFieldName;

	static {
		try {
			// A missing class is rethrown as RuntimeException, which fails class initialization so
			// every later use of this class throws. A SecurityException only prints a stack trace
			// and leaves the fields null.
			windowManagerClass = Class
					.forName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "android.view.WindowManagerGlobal"
							: "android.view.WindowManagerImpl");

			// handle different android versions
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				windowManagerFieldName = "sDefaultWindowManager";
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				windowManagerFieldName = "sWindowManager";
			}
			else {
				windowManagerFieldName = "mWindowManager";
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
	}

	public static View[] getWindowDecorViews() {
		final View[] windows;

		try {
			Field viewsField = windowManagerClass.getDeclaredField("mViews");
			Field instanceField = windowManagerClass
					.getDeclaredField(windowManagerFieldName);

			viewsField.setAccessible(true);
			instanceField.setAccessible(true);

			Object instance = instanceField.get(null);
			Object viewsobj = viewsField.get(instance);

			// mViews is either an ArrayList, copied element by element into an array, or already a
			// View[] that is returned as is. Any failure, including a null field name, gives an
			// empty array, and hit testing then finds no view.
			if (viewsobj instanceof ArrayList) {
				ArrayList viewsList = (ArrayList) viewsobj;

				windows = new View[viewsList.size()];

				for (int i = 0; i < windows.length; i++) {
					windows[i] = (View) viewsList.get(i);
				}
			} else {
				windows = (View[]) viewsField.get(instance);
			}
		} catch (Throwable e) {
			return new View[0];
		}

		return windows;
	}

	public static Window getWindowFromView(View view) {
		Context ctx = view.getContext();

		if (ctx == null) {
			return null;
		}

		try {
			// Returns null for a null context, and also when every route fails or yields no
			// Activity.
			if (ctx instanceof Activity) {
				return ((Activity) ctx).getWindow();
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // below API 28 the window is read from the context's mPhoneWindow field
                Field field = ctx.getClass().getDeclaredField("mPhoneWindow");

                field.setAccessible(true);
                return (Window) field.get(ctx);
            } else {
			    // From API 28 on, the base context of a ContextWrapper is checked for an Activity
			    // before the ActivityThread scan is used.
			    if (ctx instanceof ContextWrapper) {
			        final Context baseContext = ((ContextWrapper) ctx).getBaseContext();
                    if (baseContext instanceof Activity) {
                        return ((Activity) baseContext).getWindow();
                    }

                    final Activity activity = searchForActivityInMainThread();
                    if (activity != null) {
                        return activity.getWindow();
                    }
                } else {
                    final Activity activity = searchForActivityInMainThread();
                    if (activity != null) {
                        return activity.getWindow();
                    }
                }
            }
		} catch (Throwable e) {
		    // window not reachable through reflection
		}

		return null;
	}

	// finds the first non-paused activity known to the main ActivityThread
	private static Activity searchForActivityInMainThread() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);

            if (activities == null) {
                return null;
            }

            // The activity chosen depends on the iteration order of the map that ActivityThread
            // holds. A record that lacks the paused or activity field throws, and the method then
            // returns null.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
	}
}
