package com.lanviza.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.lanviza.Config;

public class PermissionUtils {

    public static boolean isStoragePermissionAvailable(Activity activity) {
        // API 23 and above; on older releases this always reports true.
        if (Build.VERSION.SDK_INT > 22) {
            int permission = activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // -1 is PackageManager.PERMISSION_DENIED.
            if (-1 == permission) {
                Log.d(Config.TAG, "no write_external_storage");
                return false;
            }
        }
        return true;
    }
}
