/*
 * Holds the details of an available app update and leads the user from an offer dialog to either
 * an in-app download activity or a browser download. Every way the flow can end is reported
 * through AutoUpdateListener. setData fills the fields. showNewVersionDialog then checks the data,
 * the activity, the manifest entries and the download route, and builds and keeps a prompt that
 * shows the dialog. A Yes starts the update, while a No, a failed check or a cancel inside
 * AutoUpdateActivity resets all state and reports a reason code.
 */
package com.lanviza.engine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DebugUtils;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateObject {


    /**
     * Reason codes passed to AutoUpdateListener.onError. Each value is distinct, and 0 means no
     * activity was available.
     */
    public final static int NO_UPGRADE_REASON_INTERNAL_ERROR = 1;
    public final static int NO_UPGRADE_REASON_USER_SELECTED_NO = 2;
    public final static int NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE = 3;
    public final static int NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS = 4;
    public final static int NO_UPGRADE_REASON_NO_ACTIVITY = 0;
    public final static int NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY = 5;
    public final static int NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION = 6;

    public interface AutoUpdateListener {
        void onError(int reason);
        void onDownloadStarted();
        void onCompleted();
    }

    private String appName;
    private String newVersion;
    private String upgradeUrl;
    private String downloadUrl;

    /**
     * Starts true, so showNewVersionDialog does nothing until setData has parsed all three
     * required keys; reset sets it back to true.
     */
    private boolean isDataMissing = true;

    private final AutoUpdateListener listener;

    /**
     * Kept so dismissNewVersionDialog can close the dialog. It is cleared on Yes, on dismiss and
     * on reset.
     */
    private AlertDialog newVersionDialog;

    /**
     * Survives only when every check in showNewVersionDialog passes, because each failing branch
     * clears it. While it is set, later calls go straight to it and skip those checks.
     */
    private ActivityConsumerAutoUpdatePrompt deferredDialogPrompt;

    /**
     * getString throws for a missing key, so a missing appName, newVersion or upgradeUrl marks the
     * data missing and reports an internal error. downloadUrl is optional and becomes an empty
     * string when absent.
     */
    public void setData(JSONObject data) {
        try {
            this.appName = data.getString("appName");
            this.newVersion = data.getString("newVersion");
            this.upgradeUrl = data.getString("upgradeUrl");
            this.downloadUrl = data.optString("downloadUrl");
            this.isDataMissing = false;
        } catch (JSONException e) {
            this.isDataMissing = true;
            Log.d(Config.TAG, "Fail to update, can parse data", e);
            listener.onError(NO_UPGRADE_REASON_INTERNAL_ERROR);
        }
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public AutoUpdateObject(AutoUpdateListener listener) {
        this.listener = listener;
    }

    public void showNewVersionDialog(final Activity activity, final boolean appInForeground) {
        // A prompt that was already accepted is reused as is, so a later call with a different
        // activity can show the dialog again without repeating the checks.
        if (deferredDialogPrompt != null) {
            deferredDialogPrompt.promptDialog(activity, appInForeground);
        } else {
            // With no activity, no prompt is built, and the checks below only report errors.
            if (activity != null) {
                deferredDialogPrompt = new ActivityConsumerAutoUpdatePrompt() {
                    @Override
                    public void promptDialog(Activity deferredActivity, boolean appInForeground) {
                        // The dialog is built and shown only when appInForeground is false;
                        // otherwise the prompt does nothing.
                        if (!appInForeground) {
                            String message = "Would you like to download and install the new version?";
                            if (!PermissionUtils.isStoragePermissionAvailable(deferredActivity)) {
                                message = "Would you like to download and install the new version? (Storage permission will be required)";
                            }
                            newVersionDialog = DialogUtils.getDialogBuilder(deferredActivity)
                                    .setTitle("New version is available")
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_popup_sync)
                                    .setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // On API levels above N_MR1, without
                                                    // REQUEST_INSTALL_PACKAGES in the manifest, the app
                                                    // cannot hand the package to the installer itself,
                                                    // so the browser opens downloadUrl. The check before
                                                    // the prompt refuses this case when downloadUrl is
                                                    // empty.
                                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 &&
                                                            !PackageUtils.isPermissionsListedInManifest(deferredActivity, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                                                        //start download in the browser
                                                        startAutoUpdateBrowserActivity(deferredActivity);
                                                    } else {
                                                        //start autoUpdate activity
                                                        startAutoUpdateActivity(deferredActivity);
                                                    }
                                                    // Only the dialog and appName are cleared, which
                                                    // makes isDialogShouldBeVisible false. The URLs
                                                    // stay, because the started activity or browser
                                                    // already got them.
                                                    newVersionDialog = null;
                                                    appName = null;
                                                }
                                            }
                                    )
                                    .setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    reset();
                                                    listener.onError(NO_UPGRADE_REASON_USER_SELECTED_NO);
                                                }
                                            }
                                    )
                                    .create();

                            // The dialog is not shown on a finishing activity, and an exception
                            // from show is logged instead of thrown.
                            if (!deferredActivity.isFinishing()) {
                                try {
                                    newVersionDialog.show();
                                } catch (Exception e) {
                                    DebugUtils.log("AutoUpdateObject.showNewVersionDialog() threw exception while showing dialog", e);
                                }
                            }

                        }
                    }
                };
            }

            // Missing data ends the call without calling the listener. Every later failing check
            // resets all state and reports its own reason.
            if (this.isDataMissing) {
                deferredDialogPrompt = null;
            } else if (activity == null && !appInForeground) {
                // here we are not able to ask user permission
                Log.d(Config.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
                reset();
                listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 &&
                    !PackageUtils.isPermissionsListedInManifest(activity, Manifest.permission.REQUEST_INSTALL_PACKAGES) &&
                    TextUtils.isEmpty(downloadUrl)) {
                Log.w(Config.TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
                reset();
                listener.onError(NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION);
            } else if (!PackageUtils.isActivityAvailable(activity, AutoUpdateActivity.class)) {
                Log.w(Config.TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
                reset();
                listener.onError(NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY);
            } else if (deferredDialogPrompt != null) {
                deferredDialogPrompt.promptDialog(activity, appInForeground);
            }
        }
    }

    public void dismissNewVersionDialog() {
        if (newVersionDialog != null && newVersionDialog.isShowing()) {
            newVersionDialog.dismiss();
            newVersionDialog = null;
        }
    }

    /**
     * appName works as the flag. setData sets it, and a Yes or reset clears it, so a merely
     * dismissed dialog still counts as pending.
     */
    public boolean isDialogShouldBeVisible() {
        return appName != null;
    }

    private void reset() {
        newVersionDialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        isDataMissing = true;
        deferredDialogPrompt = null;
    }

    private void startAutoUpdateActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            // The listener is handed over through a static setter before the activity starts.
            // Cancels reset the state and report their reasons, while download progress passes
            // straight through to this object's listener.
            AutoUpdateActivity.setListener(new AutoUpdateActivity.AutoUpdateActivityListener() {
                @Override
                public void updateCanceled() {
                    reset();
                    listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE);
                }

                @Override
                public void cancelUpdateBecauseOfPermissions() {
                    reset();
                    listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS);
                }

                @Override
                public void onDownloadStarted() {
                    listener.onDownloadStarted();
                }

                @Override
                public void onDownloadCompleted() {
                    listener.onCompleted();
                }
            });

            Intent intent = new Intent(activity, AutoUpdateActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // downloadUrl is not passed on; the activity gets upgradeUrl.
            intent.putExtra("appName", appName);
            intent.putExtra("newVersion", newVersion);
            intent.putExtra("upgradeUrl", upgradeUrl);
            intent.putExtra("isUpgradeMandatory", false);

            activity.startActivity(intent);
        } else {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
        }
    }

    private void startAutoUpdateBrowserActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            Uri autoUpdateUri = Uri.parse(downloadUrl);
            autoUpdateUri = autoUpdateUri.buildUpon().build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, autoUpdateUri));
        } else {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
        }
    }

    private interface ActivityConsumerAutoUpdatePrompt {

        void promptDialog(Activity activity, boolean appInForeground);

    }

}
