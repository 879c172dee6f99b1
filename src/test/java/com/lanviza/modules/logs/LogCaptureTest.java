/*
 * Starts LanviZa with the logcat option and checks which log lines reach the server as events.
 * begin writes the fake log output to the file named by LANVIZA_LOGCAT_FILE, then starts the SDK
 * and waits for a session. The first test sets this process's pid to 4321 and expects only that
 * pid's lines, without filtered tags, to arrive. The second test gives no line for this process
 * and waits, through reflection on Engine's logReader field, until the engine holds a
 * LogFileReader. tearDown resets the SDK, stops the server and deletes the file.
 */
package com.lanviza.modules.logs;

import android.app.Activity;

import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;
import com.lanviza.engine.Engine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * With logcat in the options, this process's log lines (from stubs/logcat) become log events.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

    /**
     * Read from the environment each time a test instance is built; each test writes it in begin
     * and deletes it in tearDown.
     */
    private final File logcatFile = new File(System.getenv("LANVIZA_LOGCAT_FILE"));
    private ServerStub server;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        server.stop();
        logcatFile.delete();
    }

    private Engine begin(String logLines) throws Exception {
        // Written before the SDK starts, so the lines are in place when capture reads them.
        Files.write(logcatFile.toPath(), logLines.getBytes("UTF-8"));
        server = new ServerStub("options=logcat");
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), "app-token", server.developerOptions());
        TestSupport.waitForSession();
        return TestSupport.engine();
    }

    @Test
    public void linesOfThisProcessBecomeLogEvents() throws Exception {
        // Matches the pid column of the fake lines, so only lines with 4321 belong to this
        // process.
        ShadowProcess.setPid(4321);
        // Fake lines are level, tag, pid, then text: the 999 line is another process, and the
        // dalvikvm line has this pid but a tag the filter drops.
        final Engine engine = begin("D MyTag 4321 hello: app\nI Other 999 other process\n"
                + "W dalvikvm 4321 GC freed\nE Last 4321 done\n");
        final String token = engine.session().getToken();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                engine.getEventQueue().flush();
                // Waits for the text of the final line, E Last 4321 done.
                return server.events(token).toString().contains("done");
            }
        });
        String events = server.events(token).toString();
        assertFalse(events, events.contains("other process") || events.contains("GC freed"));
        for (JSONObject event : server.events(token)) {
            JSONObject data = event.getJSONObject("data");
            if ("MyTag".equals(data.optString("tag"))) {
                assertEquals(1, event.getInt("type"));
                assertEquals("D", data.getString("level"));
                assertEquals("hello: app", data.getString("text"));
                // The fake lines carry no time, so the event's time is expected within a minute of
                // now.
                assertTrue(Math.abs(data.getLong("time") - System.currentTimeMillis()) < 60000);
                // Stops at the first MyTag event once its fields are checked.
                return;
            }
        }
        throw new AssertionError("no MyTag event in " + events);
    }

    @Test
    public void withoutLogcatLinesTheLogDeviceIsTried() throws Exception {
        final Engine engine = begin("I Other 999 not this process\n");
        // logReader is private, so it is read by reflection on each poll.
        final Field reader = Engine.class.getDeclaredField("logReader");
        reader.setAccessible(true);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return reader.get(engine) instanceof LogFileReader;
            }
        });
    }
}
