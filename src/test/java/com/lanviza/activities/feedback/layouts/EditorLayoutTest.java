/*
 * Builds an EditorLayout over a white 200×150 screenshot in a set-up activity, drives it with
 * synthetic touches and clicks, then reads back the edited bitmap and the bar's layout. The colour
 * bar is child 0 of the editor, and the drawing panel is child 1 of the editor's child 1. Colours,
 * undo, save and cancel are all reached by their index in the bar, so the test depends on that
 * child order. A recording callback collects the save and cancel calls in the order they arrive.
 */
package com.lanviza.activities.feedback.layouts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A colour chosen in the bar and a stroke drawn on the panel show on the edited screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorLayoutTest {

    @Test
    public void chosenColourIsDrawnOnTheScreenshot() throws Exception {
        // Records each callback by name, so the final assertion checks both that save and cancel
        // fire and that they fire in click order.
        final List<String> calls = new ArrayList<String>();
        Bitmap screenshot = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.WHITE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditorLayout editor = new EditorLayout(activity, screenshot, new FeedbackButtonsInterface() {
            @Override
            public void onSaveEditMode() {
                calls.add("save");
            }

            @Override
            public void onCancelEditMode() {
                calls.add("cancel");
            }
        });
        activity.setContentView(editor);
        editor.show();
        // Idling runs the posted layout work, so the bar and panel have sizes before any touch is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup bar = (ViewGroup) editor.getChildAt(0);
        // The fourth colour is blue.
        touch(bar.getChildAt(3), MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up at the same point form a tap on the swatch.
        touch(bar.getChildAt(3), MotionEvent.ACTION_UP, 10, 10);
        View panel = ((ViewGroup) editor.getChildAt(1)).getChildAt(1);
        // One horizontal stroke along y = 75 from x = 20 to x = 180 passes through (100, 75),
        // which must turn blue; (100, 40) lies 35 pixels off the stroke and must stay white.
        touch(panel, MotionEvent.ACTION_DOWN, 20, 75);
        touch(panel, MotionEvent.ACTION_MOVE, 100, 75);
        touch(panel, MotionEvent.ACTION_UP, 180, 75);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap edited = editor.getEditedScreenshot();
        assertEquals(Color.BLUE, edited.getPixel(100, 75));
        assertEquals(Color.WHITE, edited.getPixel(100, 40));
        // After clean, the point the stroke crossed reads white again, so clean drops the drawn
        // strokes from the edited screenshot.
        editor.clean();
        assertEquals(Color.WHITE, editor.getEditedScreenshot().getPixel(100, 75));

        // Undo, save and cancel follow the colours, each word whole on one line; every control lies
        // inside the window-wide bar.
        assertEquals(activity.getWindow().getDecorView().getWidth(), bar.getWidth());
        // Each control must have a non-zero width and end at or before the bar's right edge.
        for (int i = 0; i < bar.getChildCount(); i++) {
            assertTrue(bar.getChildAt(i).getWidth() > 0 && bar.getChildAt(i).getRight() <= bar.getWidth());
        }
        for (int i = 5; i < 8; i++) {
            Button button = (Button) bar.getChildAt(i);
            assertEquals(1, button.getLineCount());
            assertEquals(button.getText().length(), button.getLayout().getLineEnd(0) - button.getLayout().getEllipsisCount(0));
        }
        // Child 6 is save and child 7 is cancel, which gives the expected "[save, cancel]".
        bar.getChildAt(6).performClick();
        bar.getChildAt(7).performClick();
        assertEquals("[save, cancel]", calls.toString());
    }

    /**
     * Builds an event whose down time and event time are both now, with no meta state, and
     * dispatches it straight to the view, so x and y are in that view's own coordinates.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
