/*
 * Checks that touches dispatched to an activity's decor view are recorded as input events and
 * button presses, and that touches on a hidden view record nothing. begin turns on low video
 * quality and user-interaction recording, lays out two 200 by 100 buttons labelled Button 0 and
 * Button 1, and waits for the session. tap sends a down and an up through the window, and recorded
 * reads the engine's pending events as text.
 */
package com.lanviza.recording;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanviza.LanviZa;
import com.lanviza.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Touches on the app's windows become input and user-interaction events.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchRecordingTest extends RecordingTestBase {

    /**
     * Filled in by the activity setup callback, so the buttons exist only once begin has run.
     */
    private final Button[] buttons = new Button[2];
    private Activity activity;

    private void begin() throws Exception {
        server.setSettings("options=video-quality=low,user-interactions");
        activity = TestSupport.beginInActivity(server.developerOptions(), created -> {
            LinearLayout layout = new LinearLayout(created);
            for (int i = 0; i < 2; i++) {
                buttons[i] = new Button(created);
                buttons[i].setText("Button " + i);
                layout.addView(buttons[i], new LinearLayout.LayoutParams(200, 100));
            }
            created.setContentView(layout);
        }).get();
        TestSupport.waitForSession();
    }

    /**
     * Taps the middle of the view through its window, as the system delivers touches.
     */
    private String tap(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The centre in screen coordinates: a 200 by 100 view placed at (0, 100) is tapped at
        // (100, 150).
        int x = location[0] + view.getWidth() / 2;
        int y = location[1] + view.getHeight() / 2;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // Each action gets its own event, with down time and event time both set to now, and
            // goes through the decor view as a system touch would.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        // The recorded coordinates are expected at half the screen ones, so a tap at (100, 150) is
        // expected as "x":50,"y":75; integer division drops odd halves.
        return "\"x\":" + x / 2 + ",\"y\":" + y / 2;
    }

    private static String recorded() {
        return TestSupport.engine().getEventQueue().getPendingEvents().toString();
    }

    @Test
    public void tapBecomesScaledInputAndButtonPress() throws Exception {
        begin();
        boolean[] clicked = new boolean[1];
        buttons[1].setOnClickListener(view -> clicked[0] = true);
        String coordinates = tap(buttons[1]);
        String events = recorded();
        // One event of type 3 carries the halved coordinates, and one of type 26 carries the
        // tapped button's text.
        assertTrue(events, events.contains("{\"type\":3,") && events.contains(coordinates));
        assertTrue(events, events.contains("{\"type\":26,") && events.contains("\"label\":\"Button 1\""));
        // The app still gets the touch.
        TestSupport.waitFor(() -> clicked[0]);
    }

    @Test
    public void touchOnHiddenViewRecordsNothing() throws Exception {
        begin();
        LanviZa.hideView(buttons[0]);
        // Comparing the counts before and after shows that a tap on the hidden button adds no
        // event of any kind.
        int before = TestSupport.engine().getEventQueue().getPendingEvents().size();
        tap(buttons[0]);
        assertEquals(before, TestSupport.engine().getEventQueue().getPendingEvents().size());
        assertFalse(recorded().contains("Button 0"));
    }
}
