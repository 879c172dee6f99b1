/*
 * Checks that feedback kept on disk by FeedbackReporter survives a refused upload and goes to the
 * server on a later start. The test writes two feedback entries into the activity's files
 * directory. It then starts LanviZa against a ServerStub begun with fail.addUserFeedback=1, and
 * waits until one entry is left and the server has stored feedback 1. After a reset and a second
 * start with the setting cleared, the remaining entry must arrive as feedback 2 with its session
 * token and image bytes, and no lanviza-feedback file may remain.
 */
package com.lanviza.modules.feedback;

import android.app.Activity;

import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Feedback written to disk is counted, sent at the next start and deleted once the server took it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Assigned inside the test body rather than in a setup method; tearDown stops it after the SDK
     * state is reset.
     */
    private ServerStub server;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        server.stop();
    }

    @Test
    public void storedFeedbackIsSentAndDeletedOnceTaken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Feedback is written to and counted in this directory, and the same path goes to every
        // FeedbackReporter call and to waitForFeedback.
        final String dir = activity.getFilesDir().getAbsolutePath();
        Map<String, String> withSession = new HashMap<String, String>();
        withSession.put("text", "with session");
        withSession.put("sessionToken", "old-session");
        // These three bytes are compared later with the server's feedback/2.jpg; the anonymous
        // entry below passes null for the image.
        FeedbackReporter.writeFeedbackToDisk(withSession, new byte[]{1, 2, 3}, dir);
        // Files are named by the millisecond of writing.
        Thread.sleep(5);
        FeedbackReporter.writeFeedbackToDisk(Collections.singletonMap("text", "anonymous"), null, dir);
        // Both entries count before the SDK starts, so nothing has been sent or deleted yet.
        assertEquals(2, FeedbackReporter.feedbackCount(dir));

        // The first start: the server refuses the feedback with a session token, which stays on disk.
        server = new ServerStub("fail.addUserFeedback=1");
        // First start: the anonymous entry is expected to go up while the entry with a session
        // token stays on disk.
        LanviZa.begin(activity, "app-token", server.developerOptions());
        // One entry left on disk and a non-empty feedback/1.properties on the server.
        waitForFeedback(dir, 1, "1");
        Properties anonymous = server.properties("feedback/1.properties");
        assertEquals("anonymous", anonymous.getProperty("text"));
        assertNull(anonymous.getProperty("sessionToken"));
        // Stops the SDK so that the next begin is a fresh start that picks up what is still
        // stored.
        TestSupport.reset();

        // No settings: the next upload is accepted.
        server.setSettings();
        LanviZa.begin(activity, "app-token", server.developerOptions());
        // Nothing left on disk, and the second entry stored under number 2.
        waitForFeedback(dir, 0, "2");
        Properties sent = server.properties("feedback/2.properties");
        assertEquals("with session", sent.getProperty("text"));
        assertEquals("old-session", sent.getProperty("sessionToken"));
        // The session token stays out of the device log.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("old-session")));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(server.file("feedback/2.jpg").toPath()));
        // The file name doubles as the assertion message, so a failure shows which file was left
        // behind.
        for (String name : activity.getFilesDir().list()) {
            assertFalse(name, name.startsWith("lanviza-feedback"));
        }
    }

    /**
     * Polls until two things hold together: the on-disk count equals left, and the server's
     * properties file for stored is non-empty, which ties the deletion to the server having the
     * entry.
     */
    private void waitForFeedback(final String dir, final int left, final String stored) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FeedbackReporter.feedbackCount(dir) == left && server.file("feedback/" + stored + ".properties").length() > 0;
            }
        });
    }
}
