/*
 * Runs LanviZa.begin end to end under Robolectric against a ServerStub process. One test covers a
 * session that starts and gets its options. Another covers a second start that reuses options
 * cached for the same build and closes the first session. A third covers a start with no reachable
 * server, where events are written to the app's files. tearDown resets SDK state and stops any
 * server so each test starts fresh.
 */
package com.lanviza;

import android.app.Activity;
import android.content.Context;

import com.lanviza.engine.Engine;
import com.lanviza.engine.SessionAsset;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LanviZa.begin starts a session on the app server, or works offline without one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ServerStub server;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        // server stays null if a test failed before creating it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void beginStartsSessionAndSendsEvents() throws Exception {
        // Settings give video and logcat at low quality, so the engine's JPEG quality is expected
        // to be 32.
        server = new ServerStub("options=video,logcat,video-quality=low", "build=12");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, "app-token", server.developerOptions());
        // begin does its work asynchronously. The test waits for the session before reading its
        // token.
        TestSupport.waitForSession();
        Engine engine = TestSupport.engine();
        final String token = engine.session().getToken();

        assertTrue(server.file("sessions/" + token + ".properties").exists());
        assertEquals("app-token", server.properties("sessions/" + token + ".properties").getProperty("token"));
        assertTrue(engine.getOptions().isVideoEnabled());
        assertTrue(engine.getOptions().isLogcatEnabled());
        assertEquals(32, engine.getOptions().getJpegQuality());
        // The token is saved in the shared preferences under "previousSessionToken" followed by
        // the app token.
        assertEquals(token, prefs(activity).getString("previousSessionTokenapp-token", null));

        // The queue runs: the start's own call is an event the server gets.
        engine.getEventQueue().flush();
        // The test polls because the events reach the server's file only after the flushed upload
        // completes.
        TestSupport.waitFor(() -> server.events(token).toString().contains("\"method\":\"begin\""));
    }

    @Test
    public void nextStartClosesPreviousSessionAndReusesCachedOptions() throws Exception {
        server = new ServerStub("options=video", "build=12");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, "app-token", server.developerOptions());
        TestSupport.waitForSession();
        String first = TestSupport.engine().session().getToken();
        // Clears the first engine before a second begin with the same activity and server.
        TestSupport.reset();

        // Same build, no options in the answer: the options saved for the build apply.
        server.setSettings("build=12");
        LanviZa.begin(activity, "app-token", server.developerOptions());
        TestSupport.waitForSession();
        assertTrue(TestSupport.engine().getOptions().isVideoEnabled());
        // The first session is closed asynchronously, so the test polls for the file, then checks
        // that its text begins with the first token and a space.
        TestSupport.waitFor(() -> server.file("closed-sessions.txt").exists());
        assertTrue(new String(Files.readAllBytes(server.file("closed-sessions.txt").toPath())).startsWith(first + " "));
    }

    @Test
    public void withoutServerEventsGoToDisk() throws Exception {
        server = new ServerStub();
        // Stopped at once, so begin finds no server at the endpoint.
        server.stop();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LanviZa.begin(activity, "app-token", server.developerOptions());
        // Polls until begin has written a file into the files folder. Then it checks that no valid
        // session exists and that the first file listed has the anonymous events prefix and holds
        // the begin call.
        TestSupport.waitFor(() -> activity.getFilesDir().list().length > 0);
        assertFalse(TestSupport.engine().isValidSession());
        String saved = activity.getFilesDir().list()[0];
        assertTrue(saved, saved.startsWith("lanviza-events.anonymous-"));
        JSONObject batch = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), saved).toPath())));
        assertTrue(batch.toString().contains("\"method\":\"begin\""));
    }

    /**
     * Opens the shared preferences file named by SessionAsset, in private mode.
     */
    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SessionAsset.SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
