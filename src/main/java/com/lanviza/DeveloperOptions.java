package com.lanviza;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Just a wrapper for developer options with utility methods
 */
public class DeveloperOptions {

    /**
     * All values are strings. A later write to the same key replaces the earlier one.
     */
    private final Map<String, String> options;

    private static final List<String> SUPPORTED_VIDEO_POLICY = Arrays.asList("always", "wifi");
    private static final List<String> SUPPORTED_VIDEO_QUALITY = Arrays.asList("high", "medium", "low");

    /**
     * List of metrics supported in manual controlling.
     */
    public static final List<String> SUPPORTED_METRICS = Arrays.asList(
            "logcat", "cpu", "gps", "wifi", "battery", "network", "memory", "phone-signal", "mic");

    public DeveloperOptions() {
        options = new HashMap<String, String>();
    }

    /**
     * Merges into the existing options rather than replacing them. Keys not in the given map are
     * kept. A null map is ignored.
     */
    public void setOptions(Map<String, String> options) {
        if (options != null) {
            this.options.putAll(options);
        }
    }

    /**
     * Returns true if option value is "yes" or "true", false if it is "no" or "false",
     * defaultValue otherwise
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public Boolean isTrue(String key, Boolean defaultValue) {
        return isTrue(options, key, defaultValue);
    }

    /**
     * Returns value for given key or defaultValue if not present
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public String get(String key, String defaultValue) {
        String value = options.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Matching is case-insensitive. Any other value, including an empty string, falls back to
     * defaultValue, which may itself be null.
     */
    private static Boolean isTrue(Map<String, String> options, String key, Boolean defaultValue) {
        if (options != null) {
            String value = options.get(key);
            if (value != null) {
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) {
                    return true;
                } else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
                    return false;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Returns the value for a given key. Null if does not exist.
     *
     * @param key
     * @return
     */
    public String get(String key) {
        return options.get(key);
    }

    /**
     * Enables crash handler feature.
     */
    public void enableCrashHandler() {
        options.put("enableCrashReporter", "true");
    }

    /**
     * Disables crash handler feature.
     */
    public void disableCrashHandler() {
        options.put("enableCrashReporter", "false");
    }

    /**
     * Checks if metric enabled.
     *
     * @param metric name of metric.
     *
     * @return true if metric is enabled.
     */
    public boolean isMetricEnabled(String metric) {
        // The stored value is a comma-separated list. Entries must match exactly and are not
        // trimmed, so "cpu, gps" does not contain "gps".
        final List<String> metrics = decompose(get("x-enabled-metrics", ""));
        return metrics.contains(metric);
    }

    /**
     * Checks if metric disabled.
     *
     * @param metric name of metric.
     *
     * @return true if metric is disabled.
     */
    public boolean isMetricDisabled(String metric) {
        final List<String> metrics = decompose(get("x-disabled-metrics", ""));
        return metrics.contains(metric);
    }

    /**
     * Enables metric based on given value.
     *
     * @param metric name of metric.
     */
    public void enableMetric(String metric) {
        // An empty or unsupported metric leaves both lists untouched.
        if (TextUtils.isEmpty(metric)) {
            Log.e(Config.TAG, "Value for metric cannot be null. Will use value from build settings.");
            return;
        }

        if (!SUPPORTED_METRICS.contains(metric)) {
            Log.e(Config.TAG, "Value for metric [" + metric + "] is not supported. Will use value from build settings.");
            return;
        }

        String disabledMetrics = get("x-disabled-metrics", "");
        String enabledMetrics = get("x-enabled-metrics", "");

        // The metric is removed from the other list, so it never sits in both lists because of
        // these calls.
        disabledMetrics = remove(metric, disabledMetrics);
        enabledMetrics = add(metric, enabledMetrics);

        this.options.put("x-disabled-metrics", disabledMetrics);
        this.options.put("x-enabled-metrics", enabledMetrics);
    }

    /**
     * Disables metric based on given value.
     *
     * @param metric name of metric.
     */
    public void disableMetric(String metric) {
        if (TextUtils.isEmpty(metric)) {
            Log.e(Config.TAG, "Value for metric cannot be null. Will use value from build settings.");
            return;
        }

        if (!SUPPORTED_METRICS.contains(metric)) {
            Log.e(Config.TAG, "Value for metric [" + metric + "] is not supported. Will use value from build settings.");
            return;
        }

        String disabledMetrics = get("x-disabled-metrics", "");
        String enabledMetrics = get("x-enabled-metrics", "");

        // This mirrors enableMetric, so the last enable or disable call for a metric decides which
        // list it is in.
        disabledMetrics = add(metric, disabledMetrics);
        enabledMetrics = remove(metric, enabledMetrics);

        this.options.put("x-disabled-metrics", disabledMetrics);
        this.options.put("x-enabled-metrics", enabledMetrics);
    }

    /**
     * Enables video streaming feature.
     * @param policy always or wifi
     * @param quality high, medium, or low
     * @param fps screenshots per second (0.1-2.0)
     */
    public void enableVideo(String policy, String quality, float fps) {
        // The disable flag is cleared first, so video is re-enabled even when every argument below
        // is rejected. Each rejected argument only skips its own key.
        options.remove("disable-video-recording");

        if (TextUtils.isEmpty(policy)) {
            Log.e(Config.TAG, "Value for video policy cannot be null. Will use value from build settings.");
        } else if (!SUPPORTED_VIDEO_POLICY.contains(policy)) {
            Log.e(Config.TAG, "Value for video policy [" + policy + "] is not supported. Will use value from build settings.");
        } else if ("wifi".equals(policy)) {
            options.put("video-only-wifi", "true");
        }

        if (TextUtils.isEmpty(quality)) {
            Log.e(Config.TAG, "Value for video quality cannot be null. Will use value from build settings.");
        } else if (!SUPPORTED_VIDEO_QUALITY.contains(quality)) {
            Log.e(Config.TAG, "Value for video quality [" + quality + "] is not supported. Will use value from build settings.");
        } else {
            // The stored value repeats the key, for example "video-quality=high".
            String qualityProperty = String.format("%s=%s", "video-quality", quality);
            options.put("video-quality", qualityProperty);
        }

        if ((fps < 0.1f) || (fps > 2.0f)) {
            Log.e(Config.TAG, "Values for FPS must be between 0.1 and 2.0. Will use value from build settings.");
        } else {
            // Converts frames per second into seconds between screenshots. For example, 0.5 gives
            // "screenshot-interval=2.0" and 0.3 gives "3.3". String.format uses the default
            // locale, so the decimal separator may be a comma.
            String interval = String.format("%s=%.1f", "screenshot-interval", (1 / fps));
            options.put("screenshot-interval", interval);
        }
    }

    public void disableVideo() {
        options.put("disable-video-recording", "true");
    }

    /**
     * Enables feedback form feature.
     * @param method shake
     */
    public void enableFeedbackForm(String method) {
        if (TextUtils.isEmpty(method)) {
            Log.e(Config.TAG, "Value for feedback method cannot be null. Will use value from build settings.");
        } else if (!Arrays.asList(method.trim().split("\\|")).contains("shake")) {
            Log.e(Config.TAG, "Values for feedback method must be equal to \"shake\". " + method + " is not supported. Will use value from build settings.");
        } else {
            options.put("enableFeedbackForm", method);
        }
    }

    public void disableFeedbackForm() {
        options.put("enableFeedbackForm", "no");
    }

    /**
     * Sets max session length
     * @param length (in seconds)
     */
    public void setMaxSessionLength(float length) {
        // The length is in seconds and is stored as whole minutes, rounded half-up. For example,
        // 90 gives "session-length=2m".
        if (length < 60.0f) {
            Log.e(Config.TAG, "Values for max session length must be greater than 1 minute. Will use value from build settings.");
        } else {
            String value = String.format("%s=%.0fm", "session-length", length / 60.0f);
            options.put("session-length", value);
        }
    }

    /**
     * Disables auto update.
     */
    public void disableAutoUpdate() {
        options.put("ignore-auto-update", "true");
    }

    /**
     * New metrics are appended at the end. A metric already present is not added twice.
     */
    private static String add(String metric, String source) {
        final ArrayList<String> chunks = decompose(source);
        if (!chunks.contains(metric)) {
            chunks.add(metric);
        }
        return StringUtils.implode(chunks);
    }

    /**
     * ArrayList.remove(Object) drops only the first matching entry.
     */
    private static String remove(String metric, String source) {
        final ArrayList<String> chunks = decompose(source);
        chunks.remove(metric);
        return StringUtils.implode(chunks);
    }

    /**
     * A null or empty source gives an empty list. String.split drops trailing empty entries, so
     * "cpu," yields only "cpu".
     */
    private static ArrayList<String> decompose(String source) {
        final ArrayList<String> chunks = new ArrayList<String>();
        if (!TextUtils.isEmpty(source)) {
            chunks.addAll(Arrays.asList(source.split(",")));
        }
        return chunks;
    }
}
