/*
 * Begins the SDK against a ServerStub, then asks for distribution status three times with changing
 * stub settings. ask waits until at least one new answer has arrived and asserts that exactly one
 * did, so any stray answer from an earlier call fails the test.
 */
package com.lanviza.distribution;

import android.app.Activity;

import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * LanviZa.getDistributionStatus gives the app server's answer, or disabled on any failure.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributionTest {

    private ServerStub server;
    private Activity activity;
    /**
     * The polling loop reads this list while the listener adds to it; a copy-on-write list keeps
     * those reads consistent without locking.
     */
    private final List<DistributionStatus> answers = new CopyOnWriteArrayList<>();
    private final DistributionStatusListener listener = answers::add;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        server.stop();
    }

    private DistributionStatus ask() throws Exception {
        // count is the expected size after this call. For the first ask it is 1, so an answer to
        // the empty-token call made earlier would push the size to 2 and fail the equality check.
        int count = answers.size() + 1;
        LanviZa.getDistributionStatus(activity, "app-token", listener);
        TestSupport.waitFor(() -> answers.size() >= count);
        assertEquals(count, answers.size());
        return answers.get(count - 1);
    }

    @Test
    public void statusComesFromServerAndFailuresGiveDisabled() throws Exception {
        server = new ServerStub("distribution.status.app-token=enabled", "update.versionCode=8", "update.file=app.apk");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, "app-token", server.developerOptions());
        // A call with an empty token and one with a null listener come first; neither may add an
        // answer.
        LanviZa.getDistributionStatus(activity, "", listener);
        LanviZa.getDistributionStatus(activity, "app-token", null);

        DistributionStatus status = ask();
        assertTrue(status.isEnabled());
        assertTrue(status.isAutoUpdateAvailable());
        // The URL is built from the stub's port and update.file under /builds/.
        assertEquals("http://127.0.0.1:" + server.port + "/builds/app.apk", status.getAutoUpdateDownloadUrl());

        // Enabled for another app only, and this build (version code 7) is already the newest.
        server.setSettings("distribution.status.other-token=enabled", "update.versionCode=7", "update.file=app.apk");
        status = ask();
        assertFalse(status.isEnabled());
        assertFalse(status.isAutoUpdateAvailable());

        // With the status call set to fail, the answer is disabled and carries no download URL,
        // even though this token is enabled.
        server.setSettings("distribution.status.app-token=enabled", "fail.getDistributionStatus=1");
        status = ask();
        assertFalse(status.isEnabled());
        assertNull(status.getAutoUpdateDownloadUrl());
    }
}
