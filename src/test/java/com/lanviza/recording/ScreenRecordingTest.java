/*
 * Starts LanviZa with video on in a Robolectric activity and checks the screenshots and events the
 * update screenshot task sends to the shared ServerStub. begin builds a vertical LinearLayout of
 * one colour, lets the test add views, starts the SDK and keeps the session token. awaitScreenshot
 * and image then read the parameters and the JPEG the server stored under that token and a
 * sequence number. The image is half the window's size, so colorAt and the pixel loops halve view
 * coordinates before reading pixels. Later tests reach the task's private fields by reflection to
 * feed frames or an encipher directly, and check masking, skipping of black or unchanged screens,
 * resending, encryption and dropped frames.
 */
package com.lanviza.recording;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.lanviza.LanviZa;
import com.lanviza.TestSupport;
import com.lanviza.engine.Session;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.modules.capture.ScreenCaptureListener;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.utils.Encipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * With video on, the update screenshot task sends the app's screen as JPEG to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest extends RecordingTestBase {

    private Activity activity;
    private String token;

    /**
     * Begins the SDK in an activity showing a layout of the colour, with the views added to it.
     */
    private LinearLayout begin(int color, Consumer<LinearLayout> views, String... settings) throws Exception {
        server.setSettings(settings);
        // A one-element array lets the lambda hand the layout out, since locals it captures must
        // be effectively final.
        LinearLayout[] layout = new LinearLayout[1];
        activity = TestSupport.beginInActivity(server.developerOptions(), created -> {
            // With the action bar hidden, the screen is mostly the layout's colour, which the
            // black-screen and pixel checks rely on.
            created.getActionBar().hide();
            layout[0] = new LinearLayout(created);
            layout[0].setOrientation(LinearLayout.VERTICAL);
            layout[0].setBackgroundColor(color);
            // Views are added before setContentView, so they are present from the first layout.
            views.accept(layout[0]);
            created.setContentView(layout[0]);
        }).get();
        TestSupport.waitForSession();
        token = TestSupport.engine().session().getToken();
        return layout[0];
    }

    /**
     * A fixed size of 100 by 60 pixels keeps colorAt well inside the box.
     */
    private static TextView box(LinearLayout parent, String text, int color) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setBackgroundColor(color);
        parent.addView(view, new LinearLayout.LayoutParams(100, 60));
        return view;
    }

    private Properties awaitScreenshot(int seq) throws Exception {
        String params = "screenshots/" + token + "/" + seq + ".properties";
        // Waits until the parameters file for seq is non-empty; the JPEG is read separately by
        // image.
        TestSupport.waitFor(() -> server.file(params).length() > 0);
        return server.properties(params);
    }

    private Bitmap image(int seq) throws Exception {
        byte[] jpeg = Files.readAllBytes(server.file("screenshots/" + token + "/" + seq + ".jpg").toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * The colour at the centre of the view in the screenshot, which is scaled by half.
     */
    private static int colorAt(Bitmap image, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // A view at x 0 with width 100 gives pixel x (0 + 50) / 2 = 25 in the half-size image.
        return image.getPixel((location[0] + view.getWidth() / 2) / 2, (location[1] + view.getHeight() / 2) / 2);
    }

    private static boolean isRed(int color) {
        // Loose bounds allow for JPEG colour shifts; pure red 0xFFFF0000 passes, white and blue do
        // not.
        return Color.red(color) > 200 && Color.green(color) < 80 && Color.blue(color) < 80;
    }

    @Test
    public void screenGoesToServerScaledWithItsEvents() throws Exception {
        // An array so the lambda can hand out the views it creates.
        View[] views = new View[2];
        begin(Color.WHITE, layout -> {
            views[0] = box(layout, "Visible", Color.RED);
            // The test expects a view of this class to be listed under ads in the screenshot's
            // extra data.
            views[1] = new AdView(layout.getContext());
            layout.addView(views[1], new LinearLayout.LayoutParams(50, 40));
        }, "options=video,video-quality=low,viewtree,text-on-screen");
        View red = views[0];
        View ad = views[1];

        Properties params = awaitScreenshot(1);
        assertEquals(activity.getClass().getName(), params.getProperty("activityName"));
        assertEquals("1000", params.getProperty("interval"));
        int[] adLocation = new int[2];
        ad.getLocationOnScreen(adLocation);
        // extra arrives as URI-encoded JSON, and its first ads entry names the view's class.
        JSONObject extra = new JSONObject(Uri.decode(params.getProperty("extra"))).getJSONArray("ads").getJSONObject(0);
        assertEquals("com.google.ads.AdView", extra.getString("network"));
        // The rectangle is left, top, right and bottom in screen pixels, built from the AdView's
        // location and its 50 by 40 size.
        assertEquals("[" + adLocation[0] + "," + adLocation[1] + "," + (adLocation[0] + 50) + "," + (adLocation[1] + 40) + "]",
                extra.getJSONArray("rect").toString());

        Bitmap image = image(1);
        View decor = activity.getWindow().getDecorView();
        // Half the decor view in each dimension.
        assertEquals(decor.getWidth() / 2, image.getWidth());
        assertEquals(decor.getHeight() / 2, image.getHeight());
        assertTrue(isRed(colorAt(image, red)));

        // Flushes so the screenshot's events are sent without waiting for a full batch.
        TestSupport.engine().getEventQueue().flush();
        TestSupport.waitFor(() -> server.events(token).toString().contains("textOnScreen"));
        String events = server.events(token).toString();
        // These checks match raw JSON text, so they depend on the order in which keys are written.
        assertTrue(events.contains("{\"type\":23,") && events.contains("\"seq\":1,\"viewNode\""));
        assertTrue(events.contains("\"textOnScreen\":[") && events.contains("\"Visible\""));
    }

    /**
     * Large red text on white; removing the transformation method turns off the password dots, so
     * the text itself would show as red pixels if drawn.
     */
    private static EditText secret(LinearLayout parent, int inputType, String text) {
        EditText field = new EditText(parent.getContext());
        field.setInputType(inputType);
        field.setTransformationMethod(null);
        field.setText(text);
        field.setTextSize(40);
        field.setTextColor(Color.RED);
        field.setBackgroundColor(Color.WHITE);
        parent.addView(field);
        return field;
    }

    @Test
    public void hiddenViewsAndPasswordsDoNotShow() throws Exception {
        View[] views = new View[3];
        begin(Color.WHITE, layout -> {
            // A white box on the white layout, drawn as normal.
            box(layout, "Shown", Color.WHITE);
            views[0] = box(layout, "Hidden", Color.RED);
            LanviZa.hideView(views[0]);
            // Two password variants, one text and one number.
            views[1] = secret(layout, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "WWWWWWWW");
            views[2] = secret(layout, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "88888888");
        }, "options=video,video-quality=low,text-on-screen");
        View hidden = views[0];

        awaitScreenshot(1);
        Bitmap image = image(1);
        assertFalse(isRed(colorAt(image, hidden)));
        // Every pixel of each field's area in the half-size image must be non-red.
        for (View password : new View[]{views[1], views[2]}) {
            int[] location = new int[2];
            password.getLocationOnScreen(location);
            for (int x = location[0] / 2; x < (location[0] + password.getWidth()) / 2; x++) {
                for (int y = location[1] / 2; y < (location[1] + password.getHeight()) / 2; y++) {
                    assertFalse(isRed(image.getPixel(x, y)));
                }
            }
            // After drawing, the app's views are as they were.
            assertEquals(Color.RED, ((EditText) password).getCurrentTextColor());
        }

        TestSupport.engine().getEventQueue().flush();
        TestSupport.waitFor(() -> server.events(token).toString().contains("textOnScreen"));
        String events = server.events(token).toString();
        // Neither the hidden box's text nor any password content may reach the events.
        assertFalse(events.contains("Hidden") || events.contains("WWWW") || events.contains("8888"));
    }

    @Test
    public void blackAndUnchangedScreensAreNotSent() throws Exception {
        // Black background and no views.
        LinearLayout layout = begin(Color.BLACK, views -> { }, "options=video");
        // Gives the task 2.5 s; an all-black screen must not create the session's screenshot
        // folder at all.
        Thread.sleep(2500);
        TestSupport.waitFor(() -> true);
        assertFalse(server.file("screenshots/" + token).exists());

        // A red background makes the screen non-black, so screenshot 1 follows.
        layout.setBackgroundColor(Color.RED);
        awaitScreenshot(1);
        assertTrue(isRed(image(1).getPixel(10, 10)));
        // About 2.5 s more with the screen unchanged, during which no second screenshot may
        // appear.
        for (int i = 0; i < 25; i++) {
            TestSupport.waitFor(() -> true);
            Thread.sleep(100);
        }
        assertFalse(server.file("screenshots/" + token + "/2.jpg").exists());

        // Adding a view changes the screen, which should bring screenshot 2.
        box(layout, "Changed", Color.BLUE);
        awaitScreenshot(2);
    }

    @Test
    public void failedUploadIsResent() throws Exception {
        begin(Color.RED, views -> { }, "options=video", "fail.addScreenshot=1");
        // The first upload fails; the same screenshot, seq 1, arrives at the next attempt.
        assertEquals("1", awaitScreenshot(1).getProperty("seq"));
    }

    @Test
    public void withServerKeyScreenshotsGoEncrypted() throws Exception {
        // The server is told to hand out an encryption key.
        begin(Color.RED, views -> { }, "options=video", "encrypt=true");
        // It came through the encrypted call; the stand-in stores what it decrypted with its private key.
        assertEquals("addEncryptedScreenshot", awaitScreenshot(1).getProperty("receivedBy"));
        // Pixel (10, 100) of the half-size image lies in the red layout.
        assertTrue(isRed(image(1).getPixel(10, 100)));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void pixelFrameIsSentOnceAndKeptAsCaptured() throws Exception {
        begin(Color.BLACK, views -> { }, "options=video");
        // From the engine to its screenshotTask, then to the task's handler and its capture
        // listener, all by field name.
        UpdateScreenShotTask task = (UpdateScreenShotTask) field(TestSupport.engine(), "screenshotTask");
        // Only the frames below come in: no capture of the screen is asked for, none is still handled.
        task.setSessionPaused(true);
        TestSupport.waitFor(() -> true);
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) field(task, "screenshotHandler")).post(handled::countDown);
        handled.await();
        ScreenCaptureListener listener = (ScreenCaptureListener) field(field(task, "screenCapture"), "screenCaptureListener");
        // As GL reads them: bottom row first, two colours, one half each.
        int[] pixels = new int[40 * 40];
        // Indices 0 to 799 (rows 0 to 19) are red and 800 to 1599 (rows 20 to 39) green, 40 × 40 =
        // 1600 in all.
        Arrays.fill(pixels, 0, 800, 0xFFFF0000);
        Arrays.fill(pixels, 800, 1600, 0xFF00FF00);
        // Handed straight to the listener, as if a capture had produced it.
        listener.onNewScreenshot(new PixelsData(pixels, 40, 40), 5);
        awaitScreenshot(1);

        // A later frame is sent as it is, not the pixel frame once more.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        LanviZa.sendBitmap(red);
        awaitScreenshot(2);
        // Points (10, 10) and (10, 30) lie in opposite halves, so red at both shows the uniform
        // bitmap was sent, not the two-colour frame.
        assertTrue(isRed(image(2).getPixel(10, 10)) && isRed(image(2).getPixel(10, 30)));
        Session session = TestSupport.engine().session();
        // Two copies of the session's current bitmap taken in turn must be equal.
        assertTrue(session.getCurrentBitmapCopy().sameAs(session.getCurrentBitmapCopy()));
    }

    @Test
    public void frameThatCannotBeEncryptedIsDroppedAndRecordingGoesOn() throws Exception {
        LinearLayout layout = begin(Color.BLACK, views -> { }, "options=video");
        UpdateScreenShotTask task = (UpdateScreenShotTask) field(TestSupport.engine(), "screenshotTask");
        // A real RSA key, Base64-encoded, gives the Encipher constructor a valid public key; only
        // encrypt is overridden, to count calls and fail.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        AtomicInteger tries = new AtomicInteger();
        task.setEncipher(new Encipher(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT)) {
            @Override
            public byte[] encrypt(byte[] data) throws GeneralSecurityException {
                tries.incrementAndGet();
                throw new GeneralSecurityException("refused");
            }
        });
        // A colour change makes a new frame that reaches the failing encipher.
        layout.setBackgroundColor(Color.RED);
        // At least one encryption attempt has been made.
        TestSupport.waitFor(() -> tries.get() > 0);
        // The task is left without an encipher, and the test expects the next frames to go up
        // unencrypted.
        task.setEncipher(null);
        // Another colour change brings a new frame.
        layout.setBackgroundColor(Color.BLUE);
        // The dropped frame took seq 1.
        awaitScreenshot(2);
    }
}
