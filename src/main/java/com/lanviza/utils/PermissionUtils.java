/*
 * Reports whether write access to external storage is granted, checking at runtime only on
 * platforms above LOLLIPOP_MR1.
 */
package com.lanviza.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanviza.Config;

public class PermissionUtils {

    public static boolean isStoragePermissionAvailable(Activity activity) {
        // Older platforms grant manifest permissions at install time, so true is returned there
        // without checking.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permission = activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PackageManager.PERMISSION_DENIED == permission) {
                Log.d(Config.TAG, "no write_external_storage");
                return false;
            }
        }
        return true;
    }
}
