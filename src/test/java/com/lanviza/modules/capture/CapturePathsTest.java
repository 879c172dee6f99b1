/*
 * Exercises several screen-capture paths. It covers an app-supplied frame uploaded in a live
 * session, the duration reported for an external frame, reuse of a capture bitmap, and special
 * views (TextureView, WebView, AIR and Corona surfaces) drawn into an UpdateScreenShotTask
 * capture. Listeners and holders are built with java.lang.reflect.Proxy, so each keeps only the
 * arguments the test needs. pixel() reads the centre of a 40×40 view, taking the capture's origin
 * as the screen's.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.adobe.air.AIRWindowSurfaceView;
import com.ansca.corona.CoronaGLSurfaceView;
import com.lanviza.DeveloperOptions;
import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;
import com.lanviza.engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app-supplied frame replaces the capture; surface, texture and web content reach the
 * screenshot through the wrappers, which are gone again afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class CapturePathsTest {

    private ServerStub server;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns a w × h ARGB bitmap filled with one colour.
     */
    static Bitmap solid(int color, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The app's provider is asked for each frame; the frame it hands back is what gets uploaded.
     */
    @Test
    public void appSuppliedFrameIsUploaded() throws Exception {
        server = new ServerStub("options=video");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, "app-token", server.developerOptions());
        // Set before the session makes the screenshot task, which the engine hands it to.
        LanviZa.setExternalScreenshotProvider(() -> LanviZa.sendBitmap(solid(Color.RED, 60, 80)));
        TestSupport.waitForSession();
        File dir = server.file("screenshots/" + TestSupport.engine().session().getToken());
        Bitmap[] got = new Bitmap[1];
        // dir.list is null until the first upload. Among all uploaded JPEGs, only one 60 pixels
        // wide can be the provider's frame, as opposed to an ordinary window capture.
        TestSupport.waitFor(() -> {
            for (String name : dir.list() == null ? new String[0] : dir.list()) {
                byte[] bytes = name.endsWith(".jpg") ? Files.readAllBytes(new File(dir, name).toPath()) : new byte[0];
                Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                got[0] = jpeg != null && jpeg.getWidth() == 60 ? jpeg : got[0];
            }
            return got[0] != null;
        });
        // JPEG compression shifts colours, so the check is "strong red, little green" rather than
        // exact equality with RED.
        assertTrue(Color.red(got[0].getPixel(30, 40)) > 200 && Color.green(got[0].getPixel(30, 40)) < 60);
    }

    @Test
    public void frameBeforeAnyRequestHasARealDuration() throws Exception {
        long[] took = {-1};
        ScreenCaptureListener listener = (ScreenCaptureListener) Proxy.newProxyInstance(ScreenCaptureListener.class.getClassLoader(),
                new Class[]{ScreenCaptureListener.class}, (proxy, method, args) -> {
                    // Keeps the second argument when it is a Long, which is the duration passed to
                    // the two-argument callbacks.
                    took[0] = args.length == 2 && args[1] instanceof Long ? (Long) args[1] : took[0];
                    return null;
                });
        // The provider is built, then 20 ms pass before a frame arrives with no request made. The
        // duration must therefore be at least 20 ms and under 10 s, which rules out both zero and
        // a time counted from the epoch.
        ExternalScreenshotProvider provider = new ExternalScreenshotProvider(() -> { }, null, listener);
        Thread.sleep(20);
        provider.consumeExternalScreenshot(solid(Color.RED, 10, 10));
        assertTrue(took[0] >= 20 && took[0] < 10000);
    }

    @Test
    public void reusedBitmapKeepsNothingOfTheLastCapture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no window background, an invisible view leaves transparent pixels behind.
        activity.getWindow().setBackgroundDrawable(null);
        View red = new View(activity);
        red.setBackgroundColor(Color.RED);
        activity.setContentView(red);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap[] frame = new Bitmap[1];
        // Whichever callback fires, its first argument is stored as the frame.
        AndroidScreenshotProvider provider = new AndroidScreenshotProvider(new HiddenViews(), (ScreenCaptureListener) Proxy.newProxyInstance(
                ScreenCaptureListener.class.getClassLoader(), new Class[]{ScreenCaptureListener.class},
                (proxy, method, args) -> frame[0] = (Bitmap) args[0]));
        View[] windows = {activity.getWindow().getDecorView()};
        provider.takeScreenshot(windows);
        assertEquals(Color.RED, pixel(frame[0], red));
        red.setVisibility(View.INVISIBLE);
        provider.takeScreenshot(windows);
        // The second capture must show transparent where the first showed red, so no pixels carry
        // over in a reused bitmap.
        assertEquals(Color.TRANSPARENT, pixel(frame[0], red));
    }

    @Test
    public void surfaceContentIsDrawnThroughWrappers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stands in for texture content with a fixed 40×40 red bitmap.
        TextureView texture = new TextureView(activity) {
            @Override
            public Bitmap getBitmap() {
                return solid(Color.RED, 40, 40);
            }
        };
        // Robolectric's WebView takes no bounds from layout: it sets its own, at the first place.
        // Like a WebView drawn in software on a device, it shows only through its wrapper.
        WebView web = new WebView(activity) {
            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) {
                // Only right and bottom are set, so the view covers (0, 0)–(40, 40), the slot of
                // index 0, which has no margin.
                mRight = 40;
                mBottom = 40;
                return true;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.BLUE);
            }
        };
        Bitmap airScreen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The proxy holder hands out a canvas on airScreen from lockCanvas and returns null from
        // every other method.
        AIRWindowSurfaceView air = new AIRWindowSurfaceView(activity, (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(airScreen) : null));
        // A GL surface view without a GL thread: reading it fails, the capture goes on without it.
        CoronaGLSurfaceView corona = new CoronaGLSurfaceView(activity);
        FrameLayout root = new FrameLayout(activity);
        View[] views = {web, texture, air, corona};
        // View i sits at x = 50 × i with a width of 40, leaving a 10-pixel gap between neighbours.
        for (int i = 0; i < views.length; i++) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 40);
            params.leftMargin = 50 * i;
            root.addView(views[i], params);
        }
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        Engine engine = new Engine(activity, "app-token", new DeveloperOptions());

        // A default-option engine supplies the settings both captures use.
        Bitmap first = UpdateScreenShotTask.takeScreenshot(engine, null).getBitmap();
        // The AIR engine draws its next frame through the holder the first capture put in.
        Canvas canvas = air.mSurfaceHolder.lockCanvas();
        canvas.drawColor(Color.GREEN);
        air.mSurfaceHolder.unlockCanvasAndPost(canvas);
        Bitmap second = UpdateScreenShotTask.takeScreenshot(engine, null).getBitmap();

        assertEquals(Color.RED, pixel(first, texture));
        assertEquals(Color.BLUE, pixel(first, web));
        // The first capture came before the green frame was posted, so the AIR view's centre
        // cannot be green there.
        assertTrue(pixel(first, air) != Color.GREEN);
        assertEquals(Color.GREEN, pixel(second, air));
        // Four children again shows that no wrapper stayed in the tree after the captures.
        assertEquals(4, root.getChildCount());
        assertTrue(air.willNotDraw() && corona.willNotDraw());
    }

    /**
     * Adds 20 to the view's screen position to reach the centre of a 40×40 view.
     */
    private static int pixel(Bitmap bitmap, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return bitmap.getPixel(at[0] + 20, at[1] + 20);
    }
}
