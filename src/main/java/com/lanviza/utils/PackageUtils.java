/*
 * Reads facts about the running app from the Android PackageManager: installer, version, requested
 * permissions, signing fingerprint, label, target SDK, icon and declared activities. Most methods
 * resolve the app's own package through getPackageName, query the PackageManager with the flags
 * they need, and swallow lookup failures. A failed lookup yields a fallback value of 0, null or an
 * empty list instead of an exception. The signing fingerprint is formatted by
 * StringUtils.toColonSeparatedHexString.
 */
package com.lanviza.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageUtils {

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static String getInstallerPackageName(Context context) {
        // Stays null when the platform records no installer for the package or when the lookup
        // throws.
        String packageName = null;
        try {
            packageName = context.getPackageManager()
                                 .getInstallerPackageName(context.getPackageName());
        } catch (Throwable e) {
        }
        return packageName;
    }

    public static int getVersionCode(Context context) {
        // 0 is returned when the package lookup fails, so callers cannot tell a failure from a
        // real version code of 0.
        int versionCode = 0;
        try {
            final String pkg = PackageUtils.getPackageName(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            versionCode = packageInfo.versionCode;
        } catch (Throwable e) {
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            final String pkg = PackageUtils.getPackageName(context);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            versionName = packageInfo.versionName;
        } catch (Throwable e) {
        }

        return versionName;
    }

    /**
     * Fetches the permissions requested by the app.
     *
     * @param context The context used to resolve permissions.
     */
    public static List<String> getAppPermissions(Context context) {
        // Starts as an empty array so that a failed lookup still produces an empty list.
        String[] permissions = new String[0];
        try {
            final String pkg = PackageUtils.getPackageName(context);
            PackageInfo packageInfo = context.getPackageManager()
                                             .getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            permissions = packageInfo.requestedPermissions;
        } catch (Throwable e) {
        }
        // apps without requested permissions report null
        if (permissions == null) {
            permissions = new String[0];
        }
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(permissions);
    }

    public static String getPackageName(Context context) {
        // Going through the application context gives the same package name whichever Activity or
        // Service context is passed in.
        return context.getApplicationContext()
                      .getPackageName();
    }

    public static boolean isPermissionsListedInManifest(Context context, String name) {
        // Checks only that the permission is requested in the manifest, not that it has been
        // granted at runtime.
        return getAppPermissions(context).contains(name);
    }

    public static String getPackageSignature(Context context) {
        try {
            String packageName = PackageUtils.getPackageName(context);
            PackageInfo info = context.getPackageManager()
                                      .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // The loop body returns on its first pass, so only the first signature is
            // fingerprinted and any others are ignored.
            for (int i = 0; i < info.signatures.length; i++) {
                Signature signature = info.signatures[i];
                // Java providers map the "SHA" name to SHA-1, giving a 20-byte digest that is
                // printed as 20 colon-separated hex pairs.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return StringUtils.toColonSeparatedHexString(md.digest());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        // Reached when the package lookup or digest creation fails, or when there are no
        // signatures to loop over.
        return null;
    }

    public static String getAppName(PackageManager pm, String pname) {
        // Stays null if the package is not installed or has no label that can be read.
        String appname = null;
        try {
            final ApplicationInfo ai = pm.getApplicationInfo(pname, 0);
            appname = pm.getApplicationLabel(ai)
                        .toString();
        } catch (final Throwable e) {
        }
        return appname;
    }

    public static int getTargetSdkVersion(PackageManager pm, String pname) {
        // 0 means the package could not be looked up.
        int version = 0;
        try {
            final ApplicationInfo ai = pm.getApplicationInfo(pname, 0);
            if (ai != null) {
                version = ai.targetSdkVersion;
            }
        } catch (Throwable e) {
        }
        return version;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static Drawable getAppIconDrawable(Context context) {
        Drawable drawable = null;

        PackageManager pm = context.getPackageManager();
        try {
            final ApplicationInfo info = pm.getApplicationInfo(PackageUtils.getPackageName(context), 0);

            final Resources resources = pm.getResourcesForApplication(info);
            Configuration conf = resources.getConfiguration();
            // The configuration is copied, and the metrics are copied into a separate object next,
            // because the live metrics object is changed in place below and both must be restored
            // afterwards.
            Configuration old = new Configuration(conf);
            DisplayMetrics metrics = resources.getDisplayMetrics();
            DisplayMetrics old_metrics = new DisplayMetrics();
            old_metrics.setTo(resources.getDisplayMetrics());

            // temporarily load resources at xhdpi to get a high resolution icon
            metrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;
            resources.updateConfiguration(conf, metrics);
            drawable = resources.getDrawable(info.icon);
            // Puts back the original configuration and density so that later resource lookups for
            // this app are not stuck at xhdpi.
            resources.updateConfiguration(old, old_metrics);
        } catch (final PackageManager.NameNotFoundException e) {

        }

        // Null only when the app's own package cannot be found.
        return drawable;
    }

    public static List<String> getAllActivities(Context context) {
        List<String> activities = new ArrayList<>();
        try {
            final String pkg = PackageUtils.getPackageName(context);
            PackageInfo packageInfo = context.getPackageManager()
                                             .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);

            // Is null when the package declares no activities; the resulting NullPointerException
            // is caught below and an empty list is returned.
            ActivityInfo[] activityInfo = packageInfo.activities;

            for (ActivityInfo info : activityInfo) {
                activities.add(info.name);
            }
        } catch (Exception ex) {
        }

        return activities;
    }

    public static boolean isActivityAvailable(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY restricts matches to activities that could be started by this
        // explicit intent without a chooser.
        final List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }
}
