/*
 * Collects facts about the device for a JSON report: total memory from /proc/meminfo, the core
 * count from the cpu directory under sysfs, root hints, build fields, screen metrics and locale.
 * Memory, cores and the report are each worked out once per instance and then returned from
 * fields, where -1 marks a count not yet read. getDeviceData gathers them all into one JSONObject,
 * and stores most values as strings.
 */
package com.lanviza.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanviza.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Device {

	private final static String PROC_MEMINFO = "/proc/meminfo";
	private final static String SYS_DEVICES_SYSTEM_CPU = "/sys/devices/system/cpu/";
	private static final String OS_VERSION = "os.version";
	private static final String TEST_KEYS = "test-keys";
	private static final String SYSTEM_APP_SUPERUSER_APK = "/system/app/Superuser.apk";

	private JSONObject deviceData;
	private int numCores;
	private int memorySize;

	public Device() {
		numCores = -1;
		memorySize = -1;
	}

	public int getMemorySize() {

		try {
			if (memorySize < 0) {

				// Zero is stored before reading, so a file with no MemTotal line, or a read
				// failure, leaves 0 cached and is not retried. A line such as "MemTotal:  3809848
				// kB" gives 3809848, in kB.
				memorySize = 0;

				Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
				BufferedReader reader = new BufferedReader(new FileReader(PROC_MEMINFO));
				String line;

				try {
					while ((line = reader.readLine()) != null) {

						Matcher matcher = p.matcher(line);

						if (matcher.matches()) {
							String result = matcher.group(1);
							memorySize = Integer.valueOf(result);
							break;
						}
					}
				} finally {
					reader.close();
				}
			}
		} catch (Exception e) {
			Log.e(Config.TAG, "failed to get memory size");
			return 0;
		}

		return memorySize;
	}

	public int getNumCores() {

		try {
			if (numCores < 0) {

				File dir = new File(SYS_DEVICES_SYSTEM_CPU);
				// listFiles returns null when the directory can't be listed. The exception that
				// follows is caught below, and the count then falls back to 1.
				numCores = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Only "cpu" followed by digits counts, which leaves out names like
						// cpufreq. With cpu0 to cpu11 present the result is 12.
						return Pattern.matches("cpu[0-9]+", name);
					}
				}).length;
			}
		} catch (Exception e) {
			numCores = 1;
		}

		return numCores;
	}

	public String getOsVersion() {
		return System.getProperty(OS_VERSION);
	}

	public boolean isRoot() {

		String buildTags = Build.TAGS;
		// Either sign counts as root: test-keys in the build tags, or a Superuser.apk file under
		// /system/app.
		if ((buildTags != null && buildTags.contains(TEST_KEYS))) {
			return true;
		}
		try {
			File file = new File(SYSTEM_APP_SUPERUSER_APK);
			if (file.exists()) {
				return true;
			}
		} catch (Throwable e1) {
			//intentional
		}

		return false;
	}

	public JSONObject getDeviceData(Context context) {

		if (deviceData != null) {
			return deviceData;
		}

		try {

			// The object is stored before it is filled. If a put throws, the partly filled object
			// stays cached, and later calls return it. org.json drops any key whose value is null,
			// for example when the os.version property is missing.
			deviceData = new JSONObject();

			DisplayMetrics dm = context.getResources().getDisplayMetrics();

			deviceData.put("product", Build.PRODUCT);
			deviceData.put("deviceModel", Build.MODEL);
			deviceData.put("brand", Build.BRAND);
			deviceData.put("bootloader", Build.BOOTLOADER);
			deviceData.put("board", Build.BOARD);
			deviceData.put("deviceId", Build.ID);
			deviceData.put("device", Build.DEVICE);
			deviceData.put("display", Build.DISPLAY);
			deviceData.put("manufacturer", Build.MANUFACTURER);
			deviceData.put("osRelease", Build.VERSION.RELEASE);
			deviceData.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
			deviceData.put("screenWidth", String.valueOf(dm.widthPixels));
			deviceData.put("screenHeight", String.valueOf(dm.heightPixels));
			deviceData.put("screenDensity", String.valueOf(dm.densityDpi));
			deviceData.put("cpuCores", String.valueOf(getNumCores()));
			deviceData.put("abi", Build.CPU_ABI);
			deviceData.put("abi2", Build.CPU_ABI2);
			deviceData.put("memorySize", String.valueOf(getMemorySize()));
			deviceData.put("osVersion", getOsVersion());
			deviceData.put("isRoot", String.valueOf(isRoot()));

			deviceData.put("localeCountry", Locale.getDefault().getCountry());
			deviceData.put("localeLanguage", Locale.getDefault().getLanguage());

		} catch (Exception e) {
		}

		return deviceData;
	}

}
