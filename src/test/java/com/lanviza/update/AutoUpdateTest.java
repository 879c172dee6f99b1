/*
 * Exercises the update offer. A session start that finds a newer build shows a dialog, a yes opens
 * AutoUpdateActivity, which downloads the server's build, and each refusal reaches the listener as
 * a reason code. Before each test a fresh ServerStub serving a four-byte build and a plain
 * activity are made. offer builds an AutoUpdateObject pointing at that build, and yes shows its
 * dialog, presses the positive button and starts the activity it launched. The listener appends
 * codes and progress to heard in order; onDownloadStarted blocks until cancelled is counted down
 * or 20 seconds pass, which keeps a download open while cancel is pressed.
 */
package com.lanviza.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.lanviza.DeveloperOptions;
import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.engine.AutoUpdateObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The session start's update offer, its dialog, the download and each refusal code.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    // The example app's version code is 7.
    private static final String[] NEWER_BUILD = {"update.appName=App", "update.versionName=2.0", "update.versionCode=8", "update.file=app.apk"};

    private ServerStub server;
    private Activity activity;
    /**
     * Written by the listener callbacks and read by waitFor conditions, so it is a thread-safe
     * list.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    /**
     * Counted down once, after the cancel click, to release onDownloadStarted.
     */
    private final CountDownLatch cancelled = new CountDownLatch(1);

    private final AutoUpdateObject.AutoUpdateListener listener = new AutoUpdateObject.AutoUpdateListener() {
        public void onError(int reason) {
            heard.add(reason);
        }

        public void onDownloadStarted() {
            heard.add("started");
            try {
                cancelled.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        public void onCompleted() {
            heard.add("completed");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new ServerStub(NEWER_BUILD);
        // The build sits at builds/app.apk under the server's directory, matching
        // update.file=app.apk and the upgradeUrl that offer uses.
        server.file("builds").mkdirs();
        Files.write(server.file("builds/app.apk").toPath(), new byte[]{1, 2, 3, 4});
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        server.stop();
    }

    /**
     * Runs the main looper's queued work, so the effects of dialogs and clicks take place before
     * the asserts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private AutoUpdateObject offer(String downloadUrl) throws Exception {
        // In these tests an empty downloadUrl leads a yes to AutoUpdateActivity, and a non-empty
        // one leads to a browser view of that URL.
        AutoUpdateObject update = new AutoUpdateObject(listener);
        update.setData(new JSONObject().put("appName", "App").put("newVersion", "2.0")
                .put("upgradeUrl", "http://127.0.0.1:" + server.port + "/builds/app.apk").put("downloadUrl", downloadUrl));
        return update;
    }

    /**
     * Asserts that the positive button started AutoUpdateActivity, then builds that activity from
     * the same intent, since Robolectric only records the start.
     */
    private Activity yes(AutoUpdateObject update) {
        update.showNewVersionDialog(activity, false);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup().get();
    }

    private void setPermissions(String... permissions) {
        // Replaces the package's requested permissions, so manifest checks see only these.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = permissions;
    }

    @Test
    public void offerFromSessionStartDownloadsAndInstalls() throws Exception {
        // The server holds no build newer than the app's: no offer.
        server.setSettings("update.versionCode=7", "update.file=app.apk");
        LanviZa.begin(activity, "app-token", server.developerOptions());
        TestSupport.waitForSession();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Reset between the starts, so each begin below runs on its own.
        TestSupport.reset();

        server.setSettings(NEWER_BUILD);
        // The same newer build is served, but the offer is turned off in the developer options, so
        // again no dialog appears.
        DeveloperOptions ignore = server.developerOptions();
        ignore.disableAutoUpdate();
        LanviZa.begin(activity, "app-token", ignore);
        TestSupport.waitForSession();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.reset();

        LanviZa.begin(activity, "app-token", server.developerOptions());
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Storage write is granted before the yes; dialogAnswersGiveTheirCodes covers the denied
        // path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity download = Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup().get();
        // The activity finishing marks the end of the download work.
        TestSupport.waitFor(download::isFinishing);

        List<String> log = ShadowLog.getLogs().stream().map(l -> l.msg).toList();
        // The start message must come before the end message. indexOf gives -1 when the end is
        // missing, and then started < -1 fails.
        int started = log.indexOf("Downloading the new version");
        assertTrue(started >= 0 && started < log.indexOf("New version downloaded"));
        // The file name comes from the app name and version, so App and 2.0 give App-2.0.apk. It
        // must hold exactly the four bytes served.
        File apk = new File(download.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "App-2.0.apk");
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(apk.toPath()));
        // One package installer session shows that the install was begun.
        assertEquals(1, download.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void promptChecksGiveTheirCodesInOrder() throws Exception {
        // Only appName is set, so the data is incomplete and the first code is the internal error.
        AutoUpdateObject missing = new AutoUpdateObject(listener);
        missing.setData(new JSONObject().put("appName", "App"));
        missing.showNewVersionDialog(activity, false);
        // A null activity gives the no-activity code.
        offer("").showNewVersionDialog(null, false);
        setPermissions(Manifest.permission.INTERNET);
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, AutoUpdateActivity.class));
        offer("").showNewVersionDialog(activity, false);
        offer("http://example.invalid/app.apk").showNewVersionDialog(activity, false);
        // Each of the four calls gives exactly one code, and this list fixes their order.
        assertEquals(Arrays.asList(AutoUpdateObject.NO_UPGRADE_REASON_INTERNAL_ERROR, AutoUpdateObject.NO_UPGRADE_REASON_NO_ACTIVITY,
                AutoUpdateObject.NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION,
                AutoUpdateObject.NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY), heard);
        // None of the four reached a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dialogAnswersGiveTheirCodes() throws Exception {
        offer("").showNewVersionDialog(activity, false);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(AutoUpdateObject.NO_UPGRADE_REASON_USER_SELECTED_NO), heard);

        Activity refused = yes(offer(""));
        // A denied answer to storage write, with request code 1, gives the cancelled-permissions
        // code as the second entry in heard.
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS, heard.get(1));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted the download begins, and onDownloadStarted holds it open.
        yes(offer(""));
        TestSupport.waitFor(() -> heard.contains("started"));
        // Cancel is pressed while the download is held open. heard then holds no, the permission
        // code, started and the cancel code, four entries with the cancel code last.
        click(AlertDialog.BUTTON_NEGATIVE);
        cancelled.countDown();
        TestSupport.waitFor(() -> heard.size() == 4);
        assertEquals(AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE, heard.get(3));

        setPermissions(Manifest.permission.INTERNET);
        // Without the install-packages permission, a download URL makes the yes open that URL in a
        // browser view instead.
        offer("http://example.invalid/app.apk").showNewVersionDialog(activity, false);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.invalid/app.apk", browser.getDataString());
    }
}
