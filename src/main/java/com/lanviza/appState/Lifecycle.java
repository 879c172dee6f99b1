/*
 * Tracks which activity is in the foreground and turns activity lifecycle events into app-level
 * callbacks. Each resume stores the activity in a weak reference along with its class name. A name
 * change is reported only when it differs from the last reported name, and a return to foreground
 * only after a background event. A pause clears the reference, so the following stop finds no
 * current activity unless another activity resumed in between, or a reflective scan of the
 * framework's activity records finds one that is not paused. Only then is the move to background
 * reported, and only once.
 */
package com.lanviza.appState;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Lifecycle implements Application.ActivityLifecycleCallbacks {
	private final LifecycleCallbacks lifecycleCallbacks;
	/**
	 * Starts false, so the first resume after construction sends no appMovedToForeground; only a
	 * resume that follows a reported background does.
	 */
	private boolean appInBackground = false;
	/**
	 * Weak so a held activity can still be collected; it is null after a pause until the next
	 * resume.
	 */
	private WeakReference<Activity> currentActivity;
	private String currentActivityName;
	private String lastActivityName;

	public Lifecycle(Context context, LifecycleCallbacks lifecycleCallbacks) {
		this.lifecycleCallbacks = lifecycleCallbacks;
		if (context instanceof Activity) {
			setCurrentActivity((Activity) context);
		}
	}

	public Activity getCurrentActivity() {
		WeakReference<Activity> currentActivity = this.currentActivity;
		// A null field falls back to the reflective lookup, but a reference whose activity was
		// collected returns null without trying it.
		return currentActivity != null ? currentActivity.get() : getRunningActivity();
	}

	/**
	 * Returns the running activity without using application lifecycle methods.
	 */
	private static Activity getRunningActivity() {
		try {
			// Load the activity thread
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Method activityThreadClassCurrentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
			Object activityThread = activityThreadClassCurrentActivityThreadMethod.invoke(null);

			// Now fetch the map of activities
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);

			Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
			// Returns the first record whose paused flag is false; any reflection failure, such as
			// a missing field, yields null.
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
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = new WeakReference<>(currentActivity);
	}

	private void onAppMovedToForeground(Activity activity) {
		if (appInBackground) {
			lifecycleCallbacks.appMovedToForeground(activity);
		}

		appInBackground = false;
	}

	private void onAppMovedToBackground() {
		if (appInBackground)
			return;

		lifecycleCallbacks.appMovedToBackground();
		appInBackground = true;
	}

	private void onScreenshotNameChanged() {
		if (currentActivityName == null)
			return;

		// Repeated resumes of the same activity class report no change.
		if (currentActivityName.equals(lastActivityName))
			return;

		lastActivityName = currentActivityName;
		lifecycleCallbacks.onActivityChanged(currentActivityName);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		// no-op
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// no-op
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivityName = activity.getClass().getName();

		onScreenshotNameChanged();
		setCurrentActivity(activity);
		onAppMovedToForeground(activity);
		Log.d(Config.TAG, "onActivityResumed " + currentActivityName);
		lifecycleCallbacks.onActivityResumed(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		currentActivity = null;
		lifecycleCallbacks.onActivityPaused(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// If no activity is in the foreground
		if (getCurrentActivity() == null) {
			onAppMovedToBackground();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		// no-op
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// no-op
	}

	public boolean isAppInBackground() {
		return appInBackground;
	}
}
