/*
 * Exercises LanviZa.attachFile against a ServerStub, checking the names uploaded files get under
 * the server's files/<session token> folder, the event sent for an upload, and the log lines for
 * refused files. Each test starts the SDK through begin and builds its files with file. It then
 * polls: waitForFiles waits until the session folder holds the expected number of files and checks
 * their names, while lastLog picks the latest refusal or offline message from the LanviZa log tag.
 * tearDown resets the SDK and stops the server that begin created.
 */
package com.lanviza.modules.fileManager;

import android.app.Activity;

import com.lanviza.LanviZa;
import com.lanviza.ServerStub;
import com.lanviza.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LanviZa.attachFile uploads files under names unique in the session, as FileManager's rules allow.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerStub server;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        server.stop();
    }

    /**
     * Builds the server with the given settings and starts the SDK in a fresh Robolectric
     * activity; it must run before anything that uses server, tearDown included.
     */
    private void begin(String... settings) throws Exception {
        server = new ServerStub(settings);
        LanviZa.begin(Robolectric.buildActivity(Activity.class).setup().get(), "app-token", server.developerOptions());
    }

    /**
     * Each file gets its own new subfolder, so equal file names do not clash, and each dir name is
     * used once per test. The file is sized to size bytes, then dir is written at its start so the
     * server copy can be matched to its source; a size below dir's length grows to fit it, as with
     * "plain" at size 1.
     */
    private File file(String dir, String name, long size) throws Exception {
        File file = new File(folder.newFolder(dir), name);
        RandomAccessFile content = new RandomAccessFile(file, "rw");
        content.setLength(size);
        content.writeBytes(dir);
        content.close();
        return file;
    }

    /**
     * Waits for the count to match, then checks that each expected name is present; with distinct
     * names, equal count plus containsAll means exactly these files.
     */
    private void waitForFiles(final String token, final String... names) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // list() returns null while the session folder does not exist yet.
                String[] stored = server.file("files/" + token).list();
                return stored != null && stored.length == names.length;
            }
        });
        List<String> stored = Arrays.asList(server.file("files/" + token).list());
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList(names)));
    }

    /**
     * The last refusal logged; uploads log from their own thread at any time.
     */
    private static String lastLog() {
        List<String> logs = new ArrayList<String>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("LanviZa")) {
            // Only messages with these two prefixes count; other LanviZa log lines are ignored.
            if (log.msg.startsWith("Will not upload") || log.msg.startsWith("Operating in offline mode")) {
                logs.add(log.msg);
            }
        }
        // Returns an empty string rather than null when nothing matched, so the assertions'
        // endsWith and contains calls work on it.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1);
    }

    @Test
    public void sameNameUploadsUnderUniqueNamesAndUrlComesBack() throws Exception {
        begin();
        // Attached before the session token exists: it goes up once the session starts.
        LanviZa.attachFile(file("first", "report.txt", 5));
        // From here on the session token exists, so the second file is attached inside the
        // session.
        TestSupport.waitForSession();
        LanviZa.attachFile(file("second", "report.txt", 6));
        final String token = TestSupport.engine().session().getToken();
        // The first report.txt keeps its name; the second gets -0 before its extension.
        waitForFiles(token, "report.txt", "report-0.txt");
        assertEquals("first", new String(Files.readAllBytes(server.file("files/" + token + "/report.txt").toPath())));
        assertEquals("second", new String(Files.readAllBytes(server.file("files/" + token + "/report-0.txt").toPath())));

        // Flushes on every poll so the upload event is sent without waiting for a full batch.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                TestSupport.engine().getEventQueue().flush();
                return server.events(token).toString().contains("report-0.txt");
            }
        });
        for (JSONObject event : server.events(token)) {
            JSONObject data = event.getJSONObject("data");
            if ("report-0.txt".equals(data.optString("name"))) {
                // The event's type codes are checked as plain numbers.
                assertEquals(16, event.getInt("type"));
                assertEquals(23, data.getInt("type"));
                // The size comes as a string; here it is the 6 bytes of the second file.
                assertEquals("6", data.getString("size"));
                // The URL is the endpoint with services/ replaced by the stored path, so
                // .../services/ becomes .../files/<token>/report-0.txt.
                assertEquals(server.endpoint().replace("services/", "files/" + token + "/report-0.txt"), data.getString("url"));
            }
        }
    }

    @Test
    public void namingAndRefusals() throws Exception {
        begin();
        TestSupport.waitForSession();
        LanviZa.attachFile(new File(folder.getRoot(), "missing.txt"));
        // lastLog is read right after each call, so the refusal is expected to be logged during
        // attachFile itself.
        assertTrue(lastLog(), lastLog().endsWith("file does not exist."));
        // One byte over 15 MB, that is 15728641 bytes.
        LanviZa.attachFile(file("big", "big.bin", 15 * 1024 * 1024 + 1));
        assertTrue(lastLog(), lastLog().endsWith("exceeds maximum size of 15MB"));
        // Refused files take no name and do not count: the next five are uploaded.
        LanviZa.attachFile(file("edge", "big.bin", 15 * 1024 * 1024));
        LanviZa.attachFile(file("plain", "notes", 1));
        // Expected on the server as ab.c*d: the colon and question mark are removed and the
        // asterisk is kept.
        LanviZa.attachFile(file("odd", "a:b?.c*d", 1));
        LanviZa.attachFile(file("x1", "x.tar.gz", 1));
        // The second x.tar.gz becomes x.tar-0.gz, so the suffix goes before the last dot only.
        LanviZa.attachFile(file("x2", "x.tar.gz", 1));
        // This would be the sixth accepted file of the session, so it is refused.
        LanviZa.attachFile(file("x3", "x.tar.gz", 1));
        assertTrue(lastLog(), lastLog().endsWith("maximum of 5 files that can be uploaded per session."));
        waitForFiles(TestSupport.engine().session().getToken(), "big.bin", "notes", "ab.c*d", "x.tar.gz", "x.tar-0.gz");
    }

    @Test
    public void offlineRefusesFiles() throws Exception {
        // The test expects a failed session start to leave the SDK in offline mode.
        begin("fail.startSession=1");
        final File file = file("offline", "a.txt", 1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Retried on every poll, since offline mode may only set in some time after the
                // failed start.
                LanviZa.attachFile(file);
                return lastLog().contains("offline mode");
            }
        });
    }
}
