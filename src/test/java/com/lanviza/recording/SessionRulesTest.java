/*
 * Drives a recording session inside a Robolectric activity and checks the rules that the start's
 * settings switch on: activity changes and backgrounding, a session length cap, and Wi-Fi-only
 * data and video. Each test first calls begin with server settings. That starts the engine in an
 * activity whose content is one red view, waits for the session and keeps its token. Screenshots
 * and events are then checked as files under the server's directory, keyed by that token.
 * markPaused has to flip the activity thread's records so that backgrounding is seen, and idle
 * waits out real time so that a missing screenshot means something.
 */
package com.lanviza.recording;

import android.app.Activity;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.lanviza.TestSupport;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App lifecycle, session length cap and network rules, seen through the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest extends RecordingTestBase {

    /**
     * An empty activity, so the test can switch to an activity whose class name differs and look
     * for that name in the recorded event.
     */
    public static class SecondActivity extends Activity {
    }

    private ActivityController<Activity> controller;
    private String token;

    /**
     * Settings go to the server before the start, since the start reads them. The token is read
     * only after waitForSession, once the engine holds a session.
     */
    private void begin(String... settings) throws Exception {
        server.setSettings(settings);
        controller = TestSupport.beginInActivity(server.developerOptions(), created -> {
            View content = new View(created);
            content.setBackgroundColor(Color.RED);
            created.setContentView(content);
        });
        TestSupport.waitForSession();
        token = TestSupport.engine().session().getToken();
    }

    /**
     * Robolectric leaves the activity thread's records unpaused; a device marks them paused as
     * its activities pause, which Lifecycle reads.
     */
    private static void markPaused(boolean paused) throws Exception {
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        Field activities = activityThread.getDeclaredField("mActivities");
        activities.setAccessible(true);
        // Walks every record in the current ActivityThread's mActivities map and sets its paused
        // flag, so all activities look paused, or all unpaused, at once.
        for (Object record : ((Map<?, ?>) activities.get(activityThread.getMethod("currentActivityThread").invoke(null))).values()) {
            Field field = record.getClass().getDeclaredField("paused");
            field.setAccessible(true);
            field.setBoolean(record, paused);
        }
    }

    private int screenshots() {
        // list() gives null while the token's directory does not exist yet, before any screenshot,
        // and that counts as zero.
        String[] files = server.file("screenshots/" + token).list();
        return files == null ? 0 : files.length;
    }

    /**
     * Each screenshot is checked by its own .properties file, so screenshot(1) means the first one
     * taken.
     */
    private boolean screenshot(int seq) {
        return server.file("screenshots/" + token + "/" + seq + ".properties").exists();
    }

    /**
     * Runs the main looper for about the time given, so the recorder could act.
     */
    private static void idle(long millis) throws Exception {
        // The condition only ends the wait once the end time has passed; the looping in between is
        // what gives the recorder's posted work its chance to run.
        long end = System.currentTimeMillis() + millis;
        TestSupport.waitFor(() -> System.currentTimeMillis() >= end);
    }

    private static void changeScreen(ActivityController<Activity> controller, int color) {
        controller.get().findViewById(android.R.id.content).setBackgroundColor(color);
    }

    @Test
    public void activityChangesAndBackgroundAreSeen() throws Exception {
        begin("options=video");
        // Waiting for the first screenshot shows recording is running before the activity changes.
        TestSupport.waitFor(() -> screenshot(1));

        // Pausing the first activity, building the second and only then stopping the first follows
        // the system's order for a switch between activities.
        controller.pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        controller.stop();
        // The activity change is read from the pending events as JSON text that holds the new
        // activity's class name.
        assertTrue(TestSupport.engine().getEventQueue().getPendingEvents().toString()
                .contains("\"activity\":\"" + SecondActivity.class.getName() + "\""));

        // In the background no screenshot is taken; back in the foreground recording goes on.
        second.pause();
        markPaused(true);
        second.stop();
        // The count is taken once the app is in the background. The blue background is a change
        // that would be captured if recording went on.
        int taken = screenshots();
        second.get().getWindow().getDecorView().setBackgroundColor(Color.BLUE);
        idle(2500);
        assertEquals(taken, screenshots());
        markPaused(false);
        // Clearing the paused flags before restart and resume brings the app back to the
        // foreground, after which a further screenshot must follow.
        second.restart().resume();
        TestSupport.waitFor(() -> screenshots() > taken);
    }

    @Test
    public void sessionStopsWhenItsLengthCapPasses() throws Exception {
        begin("options=video,session-length=2s");
        // With a 2s cap, the session turns invalid on its own some time after the start.
        TestSupport.waitFor(() -> !TestSupport.engine().isValidSession());
        // The queue flushed what it held and takes no more events.
        TestSupport.waitFor(() -> server.events(token).toString().contains("\"method\":\"begin\""));
        assertTrue(TestSupport.engine().getEventQueue().isMuted());
        // A visible change after the stop must not give a second screenshot within two seconds.
        changeScreen(controller, Color.BLUE);
        idle(2000);
        assertFalse(screenshot(2));
    }

    @Test
    public void dataOnlyWifiKeepsEventsOnDiskWithoutWifi() throws Exception {
        begin("options=data-only-wifi");
        // Flushing at once writes the pending events. Without Wi-Fi they land in a file in the
        // app's files directory, named with the prefix and the token, and the server's events file
        // never appears.
        TestSupport.engine().getEventQueue().flush();
        TestSupport.waitFor(() -> controller.get().getFilesDir().list().length > 0);
        assertTrue(controller.get().getFilesDir().list()[0].startsWith("lanviza-events." + token + "."));
        assertFalse(server.file("events/" + token + ".jsonl").exists());
        // With no events pending, the periodic flush writes no empty batch.
        idle(11000);
        assertEquals(1, controller.get().getFilesDir().list().length);
    }

    @Test
    public void videoOnlyWifiTakesNoScreenshotWithoutWifi() throws Exception {
        begin("options=video,video-only-wifi");
        // No Wi-Fi is set up at first, so two seconds pass with no first screenshot.
        idle(2000);
        assertFalse(screenshot(1));

        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Activity.CONNECTIVITY_SERVICE);
        // Marking Wi-Fi connected in the shadow ConnectivityManager lets the first screenshot
        // follow without restarting the session.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.waitFor(() -> screenshot(1));
    }
}
