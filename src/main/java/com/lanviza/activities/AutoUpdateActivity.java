/*
 * Downloads a new APK on a background thread while a horizontal progress dialog tracks the
 * percentage, then streams the file into a PackageInstaller session. The activity has two roles. A
 * first launch asks for storage permission if needed and then downloads. A later launch, made by
 * the installer's commit result and carrying its status extra, only starts the confirmation intent
 * it holds and finishes. The volatile canceled flag is written by the Cancel button and by
 * download failures. It is read by the copy loop and by the final UI step, which deletes the file
 * and reports the cancel.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new build from the "upgradeUrl" extra with a progress dialog, then hands it to
 * the system installer. Apps list it in their manifest to take updates.
 */
public class AutoUpdateActivity extends Activity {

    /**
     * onDownloadStarted and onDownloadCompleted are called on the download thread. updateCanceled
     * runs on the main thread from runOnUiThread, and cancelUpdateBecauseOfPermissions runs from
     * the permission result.
     */
    public interface AutoUpdateActivityListener {
        void updateCanceled();
        void cancelUpdateBecauseOfPermissions();
        void onDownloadStarted();
        void onDownloadCompleted();
    }

    /**
     * onRequestPermissionsResult does not check this code, which works only because this is the
     * one request the activity makes.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;

    /**
     * Static, so every instance shares it, including the one the installer relaunches. It must be
     * set before the activity starts, because every callback is called on it directly.
     */
    private static AutoUpdateActivityListener listener;

    private ProgressDialog progressDialog;
    /**
     * Volatile because the Cancel button sets it on the main thread while the download thread
     * reads it. An IOException also sets it, so the UI step treats a failed download like a
     * cancelled one.
     */
    private volatile boolean canceled = false;

    /**
     * Set before the activity is started; it hears about the download.
     */
    public static void setListener(AutoUpdateActivityListener listener) {
        AutoUpdateActivity.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The installer reports back here, with the confirmation to show when it needs one.
        if (getIntent().hasExtra(PackageInstaller.EXTRA_STATUS)) {
            // When the install needs the user's approval, the status intent carries a nested
            // intent; starting it hands over to the system's confirmation screen.
            Intent confirmation = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                startActivity(confirmation);
            }
            finish();
        } else if (PermissionUtils.isStoragePermissionAvailable(this)) {
            startDownload();
        } else {
            // On this path the download starts only from onRequestPermissionsResult, once the user
            // grants the permission.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which means the request was interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        } else {
            listener.cancelUpdateBecauseOfPermissions();
            finish();
        }
    }

    private void startDownload() {
        final String upgradeUrl = getIntent().getStringExtra("upgradeUrl");
        // The name is built from the appName and newVersion extras, for example "Notes-2.1.apk" in
        // the app's external Downloads folder. A missing extra puts "null" into the name.
        final File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                getIntent().getStringExtra("appName") + "-" + getIntent().getStringExtra("newVersion") + ".apk");

        progressDialog = DialogUtils.getProgressDialog(this);
        progressDialog.setTitle("Downloading " + getIntent().getStringExtra("appName") + " " + getIntent().getStringExtra("newVersion"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Back presses and outside taps cannot close the dialog. Only the Cancel button, which is
        // added only for non-mandatory upgrades, ends the download early.
        progressDialog.setCancelable(false);
        if (!getIntent().getBooleanExtra("isUpgradeMandatory", false)) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    canceled = true;
                }
            });
        }
        progressDialog.show();

        // Network and file I/O run off the main thread; the dialog and finish are touched only
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadStarted();
                try {
                    download(upgradeUrl, apk);
                    // A cancel makes download return normally, so this check keeps a partial file
                    // from being installed.
                    if (!canceled) {
                        listener.onDownloadCompleted();
                        install(apk);
                    }
                } catch (IOException e) {
                    Log.e(Config.TAG, "Could not download the new version from " + upgradeUrl, e);
                    canceled = true;
                }
                // Runs after success, cancel or failure alike: it dismisses the dialog and
                // finishes the activity. Only a cancelled or failed download deletes the file and
                // calls updateCanceled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.safeDismiss(progressDialog);
                        if (canceled) {
                            apk.delete();
                            listener.updateCanceled();
                        }
                        finish();
                    }
                });
            }
        }, "lanviza-auto-update").start();
    }

    /**
     * Stops early, leaving a partial file, when the user cancels.
     */
    private void download(String url, File destination) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        // getContentLength returns -1 when the server sends no length, and then the progress stays
        // at 0.
        final long length = connection.getContentLength();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(destination);
        byte[] buffer = new byte[16 * 1024];
        long written = 0;
        int read;
        // canceled is checked before each read, so a cancel takes effect after at most one more 16
        // KiB buffer.
        while (!canceled && (read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            written += read;
            // For example, 4,194,304 of 8,388,608 bytes gives 419,430,400 / 8,388,608 = 50. The
            // multiplication is done in long, so it cannot overflow int on large files.
            final int percent = length > 0 ? (int) (written * 100 / length) : 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setProgress(percent);
                }
            });
        }
        out.close();
        in.close();
        connection.disconnect();
    }

    /**
     * Writes the build into an installer session. The installer reports back to this activity,
     * which shows the confirmation it asks for.
     */
    private void install(File apk) throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL installs the whole package rather than adding split parts to an
        // installed app.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        PackageInstaller.Session session = installer.openSession(sessionId);
        OutputStream out = session.openWrite(apk.getName(), 0, apk.length());
        InputStream in = new FileInputStream(apk);
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        // Flushes the written bytes to storage before the stream is closed and the session
        // committed.
        session.fsync(out);
        out.close();

        // The commit result comes back as a fresh launch of this activity, where onCreate sees
        // EXTRA_STATUS.
        Intent status = new Intent(this, AutoUpdateActivity.class);
        // From Android 12 a PendingIntent must state its mutability; it is made mutable so the
        // installer can add its status extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Using sessionId as the request code keeps the pending intents of different sessions
        // apart.
        session.commit(PendingIntent.getActivity(this, sessionId, status, flags).getIntentSender());
        session.close();
    }
}
