/*
 * Checks crash handling from end to end against a ServerStub. setUp installs a recording default
 * uncaught-exception handler before the SDK begins, so the SDK's handler passes crashes on to it
 * instead of ending the run. Each test begins the SDK on one set-up activity, crashes a background
 * thread, and inspects the "lanviza-" files in the activity's files directory. It then resets and
 * begins again to see what the next start uploads. tearDown resets the SDK statics first, then
 * restores the original handler, then stops the stub.
 */
package com.lanviza.crash;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.lanviza.DeveloperOptions;
import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.crashhandler.CrashReporter;
import com.lanviza.library.net.RestClient;
import com.lanviza.modules.crash.LastScreenshotReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Crash reports, whether the last session crashed, and the last screenshot before a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    private ServerStub server;
    private Activity activity;
    private Thread.UncaughtExceptionHandler original;
    private final List<Throwable> seen = new ArrayList<>();
    /**
     * Collects every throwable that reaches the end of the handler chain; seen.get(0) being "boom"
     * shows the SDK passed the crash on.
     */
    private final Thread.UncaughtExceptionHandler mine = (t, e) -> seen.add(e);

    @Before
    public void setUp() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mine);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        Thread.setDefaultUncaughtExceptionHandler(original);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns null when no session is awaited; otherwise it waits for a valid session and returns
     * its token, which names both the saved files and the server paths.
     */
    private String begin(DeveloperOptions options, boolean session) throws Exception {
        LanviZa.begin(activity, "app-token", options);
        if (!session) {
            return null;
        }
        TestSupport.waitForSession();
        return TestSupport.engine().session().getToken();
    }

    /**
     * The exception escapes a fresh thread, and join waits for that thread to end, so the uncaught
     * handlers have run by the time crash returns.
     */
    private static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    private String[] saved(String prefix) {
        return activity.getFilesDir().list((dir, name) -> name.startsWith(prefix));
    }

    @Test
    public void crashIsSavedSentAndResentAtNextStart() throws Exception {
        // The upload at the crash fails, so the report waits on disk for the next start.
        server = new ServerStub("fail.addEvents=99", "fail.addCrashReportForSession=1");
        String token = begin(server.developerOptions(), true);
        // before and after bracket the first crash, so the crash time reported at the next start
        // can be checked to fall between them.
        long before = System.currentTimeMillis();
        crash("boom");
        long after = System.currentTimeMillis();
        // After this second crash, the check below still expects exactly one stack-trace file for
        // this token.
        crash("again");

        assertEquals("boom", seen.get(0).getMessage());
        assertEquals(1, saved("lanviza-stacktrace." + token + ".").length);
        // The events file written at the crash holds the in-memory events, including the begin
        // call.
        String events = saved("lanviza-events." + token + ".")[0];
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), events).toPath())).contains("\"method\":\"begin\""));
        assertEquals(0, saved("lanviza-last-screenshot").length);

        TestSupport.reset();
        begin(server.developerOptions(), true);
        // The next start uploads the saved report and removes the file; the stub then stores it as
        // crashes/<token>-1.
        TestSupport.waitFor(() -> saved("lanviza-stacktrace").length == 0);
        assertTrue(server.properties("crashes/" + token + "-1.properties").getProperty("data").contains("boom"));

        // The session after the crash learns of it, the one after that does not.
        assertTrue(LanviZa.didLastSessionCrash(activity));
        long time = LanviZa.lastSessionCrashedTime(activity);
        assertTrue(time >= before && time <= after);
        TestSupport.reset();
        // This start does not wait for a session, yet didLastSessionCrash already answers false,
        // because the crash was reported on the start before.
        begin(server.developerOptions(), false);
        assertFalse(LanviZa.didLastSessionCrash(activity));
    }

    @Test
    public void reportWithoutSessionWaitsForServerAnonymously() throws Exception {
        server = new ServerStub();
        // The stopped stub leaves the endpoint unreachable, so the report has no session and is
        // saved under the "anonymous" name.
        server.stop();
        begin(server.developerOptions(), false);
        crash("offline");
        assertEquals(1, seen.size());
        assertEquals(1, saved("lanviza-stacktrace.anonymous.").length);

        // A failed upload keeps the file.
        new CrashReporter(new RestClient(server.endpoint()), activity.getFilesDir().getPath()).uploadStackTraces();
        // Waits until the failure has been logged at least twice before checking that the file is
        // still there.
        TestSupport.waitFor(() -> ShadowLog.getLogs().stream().filter(l -> l.msg.contains("addAnonymousCrashReport failed")).count() > 1);
        assertEquals(1, saved("lanviza-stacktrace").length);

        TestSupport.reset();
        // A fresh stub is started, so the next begin can reach a server and send the anonymous
        // report.
        server = new ServerStub();
        begin(server.developerOptions(), true);
        TestSupport.waitFor(() -> saved("lanviza-stacktrace").length == 0);
        assertTrue(server.properties("crashes/anonymous-1.properties").getProperty("stackTrace").contains("offline"));

        TestSupport.reset();
        DeveloperOptions disabled = server.developerOptions();
        // With the crash handler disabled, begin leaves the test's own handler as the default.
        disabled.disableCrashHandler();
        begin(disabled, false);
        assertSame(mine, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void lastScreenIsSavedAndSentAtNextStart() throws Exception {
        // Video and view-tree capture at low quality make a crash save a last screenshot, its
        // parameters and its view node.
        server = new ServerStub("options=video,viewtree,video-quality=low");
        begin(server.developerOptions(), true);
        // With the session stopped before the crash, none of the last-screen files may appear.
        TestSupport.stopSession();
        crash("stopped");
        assertEquals(0, saved("lanviza-last").length + saved("lanviza-screenshot").length);
        TestSupport.reset();

        String token = begin(server.developerOptions(), true);
        crash("boom");
        for (String prefix : new String[]{"lanviza-last-screenshot.", "lanviza-screenshot-params.", "lanviza-last-viewnode."}) {
            assertEquals(prefix, 1, saved(prefix + token + ".").length);
        }
        TestSupport.reset();

        begin(server.developerOptions(), true);
        TestSupport.waitFor(() -> saved("lanviza-last").length + saved("lanviza-screenshot").length == 0);
        // The screenshot is stored at seq 1000000; at low quality its width is half the decor
        // view's width.
        byte[] bytes = Files.readAllBytes(server.file("screenshots/" + token + "/1000000.jpg").toPath());
        assertEquals(activity.getWindow().getDecorView().getWidth() / 2, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        assertTrue(server.events(token).toString().contains("\"seq\":\"1000000\""));
    }

    @Test
    public void folderThatCannotBeListedHoldsNoLastScreen() {
        // The proxy answers filesDirPath with a directory that does not exist and returns null for
        // every other method; the test passes as long as onStartNewSession does not throw.
        AppStateProvider state = (AppStateProvider) Proxy.newProxyInstance(AppStateProvider.class.getClassLoader(),
                new Class[]{AppStateProvider.class}, (proxy, method, args) -> method.getName().equals("filesDirPath") ? "/nonexistent/lanviza" : null);
        // The session start goes on.
        new LastScreenshotReporter(state).onStartNewSession(activity);
    }
}
