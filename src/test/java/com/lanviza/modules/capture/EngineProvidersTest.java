package com.lanviza.modules.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.lanviza.DeveloperOptions;
import com.lanviza.appState.Lifecycle;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.engine.Engine;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With an engine's class present, ScreenCapture picks Unity's provider or the Flutter no-op.
 * The stand-ins (stubs/unity, stubs/flutter) would change every capture, so pom.xml runs each
 * method in a surefire run of its own with its stand-in on the class path.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineProvidersTest {

    private final List<Object> frames = new ArrayList<Object>();
    private Activity activity;

    private ScreenCapture capture() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new ScreenCapture(ScreenCapture.Purpose.MULTIPLE_USE, new Engine(activity, "t", new DeveloperOptions()).getOptions(),
                new Lifecycle(activity, new LifecycleCallbacks() {
                }), new HiddenViews(), new ScreenCaptureListener() {
            public void onNewScreenshot(Bitmap bitmap, ViewNode node, Set<String> text, List<AdView> ads) {
                frames.add(bitmap);
            }

            public void onNewScreenshot(PixelsData pixels, long duration) {
                frames.add(pixels);
            }

            public void onNewScreenshot(Bitmap bitmap, long duration) {
                frames.add(bitmap);
            }

            public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder) {
                return holder;
            }
        });
    }

    @Test
    public void unityPlayerGetsOnePixelReaderAtATime() throws Exception {
        ScreenCapture capture = capture();
        // No player view on screen: the windows are captured.
        capture.takeScreenshot(false);
        assertTrue(frames.get(0) instanceof Bitmap);
        View player = (View) Class.forName(Strings.UNITY_PLAYER_VIEW).getConstructor(Context.class).newInstance(activity);
        activity.setContentView(player);
        shadowOf(Looper.getMainLooper()).idle();
        // The reader waits for Unity's GL thread, so the second frame is skipped.
        capture.takeScreenshot(false);
        capture.takeScreenshot(false);
        assertEquals(1, ((Queue<?>) player.getClass().getField("events").get(player)).size());
        assertEquals(1, frames.size());
    }

    @Test
    public void flutterCapturesNothingUntilTheAppSuppliesFrames() {
        ScreenCapture capture = capture();
        Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        capture.takeScreenshot(false);
        assertFalse(capture.tryConsumingExternalScreenshot(frame));
        assertTrue(frames.isEmpty());
        capture.setExternalScreenshotProvider(() -> {
            throw new IllegalStateException("no frame yet");
        });
        // The app's provider fails: the windows are captured instead.
        capture.takeScreenshot(false);
        assertTrue(capture.tryConsumingExternalScreenshot(frame));
        assertEquals(2, frames.size());
        assertSame(frame, frames.get(1));
    }
}
