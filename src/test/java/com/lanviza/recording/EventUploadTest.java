/*
 * Checks how the SDK's event queue uploads events to the class-wide ServerStub from
 * RecordingTestBase. begin applies server settings, starts the SDK in an activity, waits for the
 * session and keeps its token. addEvents queues meta events carrying a counter n, received lists
 * the n values the server stored for the token in order, and savedBatches lists the
 * lanviza-events. files in the activity's files directory. Tests turn failure settings on and off
 * with server.setSettings, then poll with TestSupport.waitFor until the server and the disk show
 * the expected batching, retry timing and renaming.
 */
package com.lanviza.recording;

import android.app.Activity;

import com.lanviza.TestSupport;
import com.lanviza.queue.EventQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The event queue sends events in batches, and what it cannot send waits on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest extends RecordingTestBase {

    private Activity activity;
    private String token;

    /**
     * The settings apply to the shared server, so each call replaces those an earlier test set;
     * calling setSettings with no arguments ends a failure.
     */
    private EventQueue begin(String... settings) throws Exception {
        server.setSettings(settings);
        activity = TestSupport.beginInActivity(server.developerOptions(), created -> { }).get();
        TestSupport.waitForSession();
        token = TestSupport.engine().session().getToken();
        return TestSupport.engine().getEventQueue();
    }

    private static void addEvents(EventQueue queue, int from, int to) {
        for (int i = from; i < to; i++) {
            // Meta events of type 5 carrying n = i; distinct values let received check arrival
            // order.
            queue.addMetaEvent(5, "n", i);
        }
    }

    /**
     * The values of "n" the server received for the session, in order.
     */
    private List<Integer> received() throws Exception {
        List<Integer> values = new ArrayList<Integer>();
        for (JSONObject event : server.events(token)) {
            // Other events of the session are skipped.
            if (event.getJSONObject("data").has("n")) {
                values.add(event.getJSONObject("data").getInt("n"));
            }
        }
        return values;
    }

    private List<String> savedBatches() {
        List<String> names = new ArrayList<String>();
        for (String name : activity.getFilesDir().list()) {
            // Saved batches are named lanviza-events.<token>.<six-digit number>, as the waits
            // below expect.
            if (name.startsWith("lanviza-events.")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void eventsReachServerInBatchesOfSixtyFour() throws Exception {
        EventQueue queue = begin();
        addEvents(queue, 0, 100);
        // 64 events make a batch on their own; the rest goes with the next flush.
        TestSupport.waitFor(() -> received().size() >= 64);
        // The remaining 36 events go up only after this flush.
        queue.flush();
        TestSupport.waitFor(() -> received().size() == 100);
        for (int i = 0; i < 100; i++) {
            // All 100 values arrive in the order they were added.
            assertEquals(i, (int) received().get(i));
        }
        // Each stored line is one batch, and none may hold more than 64 events.
        for (String batch : Files.readAllLines(server.file("events/" + token + ".jsonl").toPath())) {
            assertTrue(new JSONObject(batch).getJSONArray("events").length() <= 64);
        }
    }

    @Test
    public void failedBatchWaitsOnDiskAndIsSentWhenServerIsBack() throws Exception {
        // A large failure count keeps every upload failing until setSettings clears it.
        EventQueue queue = begin("fail.addEvents=1000");
        addEvents(queue, 0, 64);
        // The first failed batch of the session is saved under number 000001.
        TestSupport.waitFor(() -> savedBatches().contains("lanviza-events." + token + ".000001"));

        server.setSettings();
        // Both must hold: the server has the 64 events and the saved file is gone.
        TestSupport.waitFor(() -> received().size() == 64 && savedBatches().isEmpty());
        // The saved batch keeps its order, so its first value is 0.
        assertEquals(0, (int) received().get(0));
    }

    @Test
    public void retriesBackOff() throws Exception {
        EventQueue queue = begin("fail.addEvents=2");
        // The clock starts before the first attempt, so the elapsed time covers both waits.
        long start = System.currentTimeMillis();
        addEvents(queue, 0, 64);
        TestSupport.waitFor(() -> received().size() == 64);
        // Two failures wait 2 s, then 4 s, before the third attempt.
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }

    @Test
    public void batchSavedBeforeSessionIsRenamedAndSent() throws Exception {
        // Uploads fail from the start, so neither batch can be sent before the checks on disk.
        server.setSettings("fail.addEvents=1000");
        activity = TestSupport.beginInActivity(server.developerOptions(), created -> {
            // Written in the activity's creation callback, before the SDK has a session; its name
            // carries anonymous-1 where a session token would be.
            File saved = new File(created.getFilesDir(), "lanviza-events.anonymous-1.000001");
            try {
                // One event with n = 7, so it can be told apart from the 0 to 63 added later.
                Files.write(saved.toPath(), "{\"events\":[{\"type\":16,\"time\":1,\"data\":{\"type\":5,\"n\":7}}]}".getBytes());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }).get();
        TestSupport.waitForSession();
        token = TestSupport.engine().session().getToken();
        // A batch that fails now is numbered after the renamed one, which it would otherwise overwrite.
        addEvents(TestSupport.engine().getEventQueue(), 0, 64);
        // The renamed file holds 000001 under the token, so the new failure takes 000002.
        TestSupport.waitFor(() -> savedBatches().contains("lanviza-events." + token + ".000002"));

        server.setSettings();
        // The 64 new events plus the saved one with n = 7 make 65, and both files must be gone.
        TestSupport.waitFor(() -> received().contains(7) && received().size() == 65 && savedBatches().isEmpty());
    }
}
