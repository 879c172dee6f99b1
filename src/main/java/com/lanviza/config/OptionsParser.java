/*
 * Turns a list of session option strings into an Options object, then lets developer options
 * override what the list set. Plain flags enable one setting each. Prefixed entries carry a value
 * that helper methods turn into a JPEG quality, a scaling factor, a screenshot interval in
 * milliseconds or a session length cap. Developer settings are applied after the list is read, so
 * they win over it.
 */
package com.lanviza.config;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.DeveloperOptions;
import com.lanviza.utils.Strings;

public class OptionsParser {
	/**
	 * Quality values passed to setJpegQuality for the high, medium and low presets.
	 */
	private static final int JPEG_QUALITY_HIGH = 72;
	private static final int JPEG_QUALITY_MEDIUM = 48;
	private static final int JPEG_QUALITY_LOW = 32;
	/**
	 * 15 * 60 * 1000 = 900,000 ms, used when a session-length value has no recognised form.
	 */
	private static final long DEFAULT_SESSION_LENGTH = 15 * 60 * 1000; // 15min
	private static final long DEFAULT_SCREENSHOT_INTERVAL = 1000;
	/**
	 * Bounds in seconds for the screenshot interval, applied before converting to milliseconds.
	 */
	private static final float MAX_SCREENSHOT_INTERVAL = 10;
	private static final float MIN_SCREENSHOT_INTERVAL = 0.5f;
	private final Context context;
	private final DeveloperOptions developerOptions;

	public OptionsParser(Context context, DeveloperOptions developerOptions) {
		this.context = context;
		this.developerOptions = developerOptions;
	}

	/**
	 * The suffix m gives minutes and s gives seconds: "20m" gives 1,200,000 ms and "30s" gives
	 * 30,000 ms, while "unlimited" gives -1. Text before a suffix that is not a number makes
	 * Long.valueOf throw NumberFormatException.
	 */
	private long parseSessionLengthCap(String str) {
		if (str.endsWith("m")) {
			str = str.substring(0, str.length() - 1);
			Log.v(Config.TAG, "Maximum session length is " + Strings.clean(str) + " minutes");
			return Long.valueOf(str) * 60 * 1000;
		} else if (str.endsWith("s")) {
			str = str.substring(0, str.length() - 1);
			Log.v(Config.TAG, "Maximum session length is " + Strings.clean(str) + " sec");
			return Long.valueOf(str) * 1000;
		} else if (str.equals("unlimited")) {
			return -1;
		} else {
			Log.v(Config.TAG, "Unparsable " + Strings.clean("session-length") + " value '" + Strings.clean(str) + "'");
			return DEFAULT_SESSION_LENGTH;
		}
	}

	private int parseVideoQualityPreset(String optionValue) {
		int jpegQuality;

		if (optionValue.equals("high")) {
			jpegQuality = JPEG_QUALITY_HIGH;
		} else if (optionValue.equals("medium")) {
			jpegQuality = JPEG_QUALITY_MEDIUM;
		} else if (optionValue.equals("low")) {
			jpegQuality = JPEG_QUALITY_LOW;
		} else {
			// Any unrecognised preset is treated as high.
			jpegQuality = JPEG_QUALITY_HIGH;
		}

		return jpegQuality;
	}

	private float parseScaling(String optionValue) {
		// always 1 for high
		if (context != null && !optionValue.equals("high"))
			return 0.5f;

		return 1;
	}

	private long parseScreenshotInterval(String optionValue) {
		long interval = DEFAULT_SCREENSHOT_INTERVAL;

		try {
			float secs = Float.valueOf(optionValue);
			// Clamps to 0.5 to 10 seconds: "0.2" becomes 500 ms and "30" becomes 10,000 ms; text
			// that is not a number leaves the 1,000 ms default.
			secs = Math.min(MAX_SCREENSHOT_INTERVAL, Math.max(MIN_SCREENSHOT_INTERVAL, secs));
			interval = (long) (secs * 1000);
		} catch (NumberFormatException e) {
		}

		return interval;
	}

	public Options parseSessionOptions(String[] options) {
		OptionsImpl result = new OptionsImpl();

		// Options are applied in array order, so a later value for the same setting replaces an
		// earlier one; unrecognised strings are ignored.
		for (String option : options) {
			if (option.equals("logcat")) {
				result.setLogcatEnabled(true);
			} else if (option.equals("cpu")) {
				result.setCpuEnabled(true);
			} else if (option.equals("gps")) {
				result.setGpsEnabled(true);
			} else if (option.equals("wifi")) {
				result.setWifiEnabled(true);
			} else if (option.equals("battery")) {
				result.setBatteryEnabled(true);
			} else if (option.equals("network")) {
				result.setNetworkEnabled(true);
			} else if (option.equals("memory")) {
				result.setMemoryEnabled(true);
			} else if (option.equals("mic")) {
				result.setMicrophoneEnabled(true);
			} else if (option.equals("record-audio")) {
				result.setRecordAudioEnabled(true);
			} else if (option.equals("phone-signal")) {
				result.setPhoneSignalEnabled(true);
			} else if (option.equals("hide-user-input")) {
				result.setHideUserInputEnabled(true);
			} else if (option.equals("video")) {
				result.setVideoEnabled(true);
			} else if (option.equals("video=wifi")) {
				result.setVideoEnabled(true);
			} else if (option.equals("video-only-wifi")) {
				result.setVideoOnlyWifiEnabled(true);
			} else if (option.equals("data-only-wifi")) {
				result.setVideoOnlyWifiEnabled(true);
				result.setDataOnlyWifiEnabled(true);
			} else if (option.equals("shake")) {
				result.setShakeForFeedbackEnabled(true);
			} else if (option.equals("video-front-camera")) {
				result.setFrontCameraVideoEnabled(true);
			} else if (option.equals("record-on-background")) {
				result.setRecordOnBackgroundEnabled(true);
			} else if (option.equals("anonymous")) {
				result.setAnonymousEnabled(true);
			} else if (option.equals("verify-email")) {
				result.setTesterEmailVerifyNeeded(true);
			} else if (option.equals("anr")) {
				result.setAnrEnabled(true);
			} else if (option.equals("user-interactions")) {
				result.setUserInteractionsEnabled(true);
			} else if (option.startsWith("video-quality=")) {
				// Skips the key and the '=' sign, so "video-quality=low" yields "low".
				String value = option.substring("video-quality".length() + 1);
				result.setJpegQuality(parseVideoQualityPreset(value));
				result.setVideoScaling(parseScaling(value));
			} else if (option.startsWith("screenshot-interval=")) {
				String value = option.substring("screenshot-interval".length() + 1);
				result.setScreenshotInterval(parseScreenshotInterval(value));
			} else if (option.startsWith("session-length=")) {
				long duration = parseSessionLengthCap(option.substring("session-length".length() + 1));
				result.setSessionLengthCap(duration);
			} else if (option.equals("x-invalidate-view-on-screenshot")) {
				result.setInvalidateOnScreenshotEnabled(true);
			} else if (option.equals("x-invalidate-nativescript")) {
				result.setInvalidateNativescriptEnabled(true);
			} else if (option.equals("x-invalidate-appbar")) {
				result.setInvalidateAppBarEnabled(true);
			} else if (option.startsWith("max-shakes-allowed=")) {
				// A non-numeric count makes Integer.valueOf throw, which ends parsing.
				int maxShakesAllowed = Integer.valueOf(option.substring("max-shakes-allowed".length() + 1));
				result.setMaxShakesAllowed(maxShakesAllowed);
			} else if (option.startsWith("viewtree")) {
				result.setRecordViewTree(true);
			} else if (option.startsWith("text-on-screen")) {
				result.setRecordTextOnScreen(true);
			} else if (option.startsWith("disable-feedback-footer")) {
				result.setFeedbackFooterDisabled(true);
			}
		}

		// Developer options run last so they override the parsed list.
		setDeveloperOptions(result);

		return result;
	}

	private void setDeveloperOptions(OptionsImpl options) {
		if (developerOptions.isMetricEnabled("cpu")) {
			options.setCpuEnabled(true);
		}
		// Each disable check runs after its enable check, so a metric that is both enabled and
		// disabled ends up disabled.
		if (developerOptions.isMetricDisabled("cpu")) {
			options.setCpuEnabled(false);
		}
		if (developerOptions.isMetricEnabled("logcat")) {
			options.setLogcatEnabled(true);
		}
		if (developerOptions.isMetricDisabled("logcat")) {
			options.setLogcatEnabled(false);
		}
		if (developerOptions.isMetricEnabled("gps")) {
			options.setGpsEnabled(true);
		}
		if (developerOptions.isMetricDisabled("gps")) {
			options.setGpsEnabled(false);
		}
		if (developerOptions.isMetricEnabled("wifi")) {
			options.setWifiEnabled(true);
		}
		if (developerOptions.isMetricDisabled("wifi")) {
			options.setWifiEnabled(false);
		}
		if (developerOptions.isMetricEnabled("battery")) {
			options.setBatteryEnabled(true);
		}
		if (developerOptions.isMetricDisabled("battery")) {
			options.setBatteryEnabled(false);
		}
		if (developerOptions.isMetricEnabled("network")) {
			options.setNetworkEnabled(true);
		}
		if (developerOptions.isMetricDisabled("network")) {
			options.setNetworkEnabled(false);
		}
		if (developerOptions.isMetricEnabled("memory")) {
			options.setMemoryEnabled(true);
		}
		if (developerOptions.isMetricDisabled("memory")) {
			options.setMemoryEnabled(false);
		}
		if (developerOptions.isMetricEnabled("phone-signal")) {
			options.setPhoneSignalEnabled(true);
		}
		if (developerOptions.isMetricDisabled("phone-signal")) {
			options.setPhoneSignalEnabled(false);
		}
		if (developerOptions.isMetricEnabled("mic")) {
			options.setMicrophoneEnabled(true);
		}
		if (developerOptions.isMetricDisabled("mic")) {
			options.setMicrophoneEnabled(false);
		}
		// The null default leaves the setting untouched when the key is absent; true turns video
		// off and false turns it on.
		Boolean disableVideoRecording = developerOptions.isTrue("disable-video-recording", null);
		if (disableVideoRecording != null) {
			options.setVideoEnabled(!disableVideoRecording.booleanValue());
		}
		Boolean videoOnlyWifi = developerOptions.isTrue("video-only-wifi", null);
		if (videoOnlyWifi != null) {
			options.setVideoOnlyWifiEnabled(videoOnlyWifi);
		}
		String videoQuality = developerOptions.get("video-quality");
		if (videoQuality != null) {
			// The stored string is cut the same way as a list entry, dropping the key and one more
			// character, so it is read as carrying its key prefix.
			String value = videoQuality.substring("video-quality".length() + 1);
			options.setJpegQuality(parseVideoQualityPreset(value));
			options.setVideoScaling(parseScaling(value));
		}
		String screenshotInterval = developerOptions.get("screenshot-interval");
		if (screenshotInterval != null) {
			String value = screenshotInterval.substring("screenshot-interval".length() + 1);
			options.setScreenshotInterval(parseScreenshotInterval(value));
		}
		String sessionLength = developerOptions.get("session-length");
		if (sessionLength != null) {
			long duration = parseSessionLengthCap(sessionLength.substring("session-length".length() + 1));
			// With a cap of 900,000 and a developer value of 300,000 the result is 300,000; a
			// developer -1 keeps 900,000; with a cap of -1, a value of 600,000 is used.
			long cap = options.getSessionLengthCap();
			// A developer value only shortens the cap. -1 stands for unlimited, so it shortens
			// nothing, and any length shortens an unlimited session.
			options.setSessionLengthCap(cap < 0 || (duration >= 0 && duration < cap) ? duration : cap);
		}
		Boolean ignoreAutoUpdate = developerOptions.isTrue("ignore-auto-update", null);
		if (ignoreAutoUpdate != null) {
			options.setIgnoreAutoUpdate(ignoreAutoUpdate);
		}
	}

}
