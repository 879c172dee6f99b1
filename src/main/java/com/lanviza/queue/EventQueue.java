/*
 * Collects events from callers into a capped in-memory list, and one background thread drains that
 * list in batches of up to 64. Each batch is either posted through the RestClient or, in offline
 * mode or when Wi-Fi-only is set and there is no Wi-Fi, written to a numbered file. Files found at
 * startup, and batches whose send failed, are queued in persistentFilenames and sent ahead of new
 * batches. The waitingForResponse flag, cleared by the response handlers, holds back the next loop
 * while a request is pending. setSession creates the thread, so start, flush and quit do nothing
 * before it, and the persistent path should be set before start because run() reads the disk only
 * once. The lock object guards pendingEvents and persistentFilenames across caller threads, the
 * loop and the handler callbacks.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers events in memory and sends them in batches from one background thread. Batches that
 * cannot be sent are written to files named lanviza-events.<token>.<six-digit index>, and those
 * files are sent before later batches.
 */
public class EventQueue {

    /**
     * JSON key for the event array; network payloads and disk files use the same layout, so a
     * saved file can be posted unchanged.
     */
    private static final String EVENTS = "events";
    /**
     * JSON key holding restClient.endpoint; getCollectorFromData reads it back, so a saved file
     * goes to the endpoint that was current when the batch was built.
     */
    private static final String COLLECTOR = "collector";

    /**
     * The loop delay returns to this value after a success, and each handler failure doubles it up
     * to the maximum: 1000, 2000, 4000, 8000, then capped at 15000.
     */
    private static final int MIN_INTERVAL_BETWEEN_LOOPS = 1000;
    private static final int MAX_INTERVAL_BETWEEN_LOOPS = 15000;

    /**
     * Once this much time has passed and events are pending, run() forces a flush, so a partial
     * batch still leaves within about ten seconds plus one loop delay.
     */
    private static final int DURATION_BETWEEN_FLUSH = 10 * 1000;

    // Max. number of events to send over the wire per request
    private static final int MAX_BATCHED_EVENTS = 64;

    // Max. number of events to hold in memory; further events are dropped
    private static final int MAX_EVENTS_IN_MEMORY = 4096;

    private BackgroundThread backgroundThread;
    private Options options;
    private String persistentLocationPath;
    /**
     * Although this is a Vector, the compound steps (check size then add, splice) still run under
     * lock.
     */
    protected Vector<Event> pendingEvents = new Vector<Event>();
    private final Object lock = new Object();
    /**
     * Absolute paths waiting to be sent. Index 0 goes next, and a file whose send failed is put
     * back at index 0.
     */
    private List<String> persistentFilenames = new Vector<String>();
    private Session session;
    private RestClient restClient;
    /**
     * Highest file index seen or written. refreshFileList raises it to the largest index on disk,
     * so new names never repeat existing ones.
     */
    private int persistentFileIndex = 0;
    /**
     * Set while a request is pending. The run loop skips both sending and offline saving until a
     * handler's onFinish, or a send exception, clears it.
     */
    private boolean waitingForResponse = false;
    /**
     * Mute flags are keyed by session object, so a finishing thread removes only its own session's
     * entry; the key is null before any session is set.
     */
    private Map<Session, Boolean> muted = Collections.synchronizedMap(new HashMap<Session, Boolean>());
    private int delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
    /**
     * Set when a disk file is sent, and cleared with a log line when the next memory batch goes
     * out.
     */
    private boolean sendingEventsFromDisk = false;
    private boolean offlineMode = false;
    private int saved = 0;

    /**
     * Orders files by ascending last-modified time.
     */
    private Comparator<File> compareByLastModified = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            return (int)((f1.lastModified() - f2.lastModified()));
        }
    };

    /**
     * Sets the thread's forceFlush, so the next loop takes a batch even with fewer than 64 events.
     */
    public void flush() {
        if (backgroundThread != null) {
            backgroundThread.flush();
        }
    }

    public void start() {
        if (backgroundThread != null) {
            backgroundThread.start();
        }
    }

    /**
     * Muting first stops add() from accepting events, so the queue can drain. The thread ends only
     * once forceFlush is clear and nothing is pending, checked after each sleep.
     */
    public void quit() {
        setMuted(true);
        flush();
        if (backgroundThread != null) {
            backgroundThread.quit();
        }
    }

    /**
     * Writes every pending event to files on the calling thread instead of waiting for the loop.
     * The flush is needed first so batches smaller than 64 are taken.
     */
    public void didCrash() {
        setMuted(true);

        if (backgroundThread != null) {
            backgroundThread.flush();
            backgroundThread.persistAllEventsToDisk();
        }
    }

    /**
     * Nothing here clears this flag, so every later loop writes batches to disk instead of sending
     * them.
     */
    public void setOfflineMode() {
        Log.v(Config.TAG, "Enabling offline-mode for this session");
        offlineMode = true;
        flush();
    }

    /**
     * Each call builds a new, unstarted thread that captures this session, so start() must follow.
     * It then unmutes the session and renames files already listed from the anonymous token to
     * this token.
     */
    public void setSession(Session session) {
        this.session = session;
        backgroundThread = new BackgroundThread();
        setMuted(false);
        updateFileNames();
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * Renames only entries already in persistentFilenames; run() calls this again after
     * refreshFileList has loaded the files on disk.
     */
    private void updateFileNames() {
        if (session != null) {
            backgroundThread.updateFileNames(session.getToken());
        }
    }

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    //
    // When muted = true, add() won't do anything
    //
    public void setMuted(boolean value) {
        // Keyed by the current session, so a mute set before setSession lands on the null key and
        // does not carry over.
        muted.put(session, value);
    }

    public void setPersistentLocation(String path) {
        persistentLocationPath = path;
    }

    public boolean isMuted() {
        Boolean value = muted.get(session);
        // A session with no entry counts as unmuted.
        return (value != null) ? value.booleanValue() : false;
    }

    /**
     * Once 4096 events are pending, new events are dropped silently and the caller is not told.
     */
    public void add(Event event) {
        if (isMuted()) {
            return;
        }

        synchronized (lock) {
            if (pendingEvents.size() < MAX_EVENTS_IN_MEMORY) {
                pendingEvents.add(event);
            }
        }
    }

    private static JSONArray toJSONArray(List<Event> events) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (final Event event : events) {
            jsonArray.put(event.toJSONObject());
        }

        return jsonArray;
    }

    /**
     * The caller must hold lock. Events are removed from the front, so order is kept: with 70
     * pending and num 64 it returns the first 64 and leaves 6.
     */
    private List<Event> splice(int num) {
        Vector<Event> removed = new Vector<Event>(num);
        while (num > 0 && pendingEvents.size() > 0) {
            removed.add(pendingEvents.remove(0));
            num--;
        }
        return removed;
    }

    /**
     * Without a path the batch is only logged and lost; the index is bumped before the write, so a
     * failed write leaves a gap in numbering.
     */
    private void persistData(String token, String data) {
        if (persistentLocationPath == null) {
            Log.v(Config.TAG, "Cannot save events to disk, path is not defined");
            return;
        }

        persistentFileIndex += 1;

        // For example, path /p, token abc and index 3 give /p/lanviza-events.abc.000003.
        // getTokenFromFilename and updateFileNames depend on this layout.
        String filename = persistentLocationPath + "/lanviza-events." + token + "." + String.format("%06d", persistentFileIndex);
        Log.v(Config.TAG, "Writing " + data.length() + " bytes to disk at " + Strings.clean(filename));
        try {
            FileUtils.writeEntireFile(filename, data.getBytes("UTF-8"));
            Log.v(Config.TAG, "Saved to disk " + data.getBytes().length + " bytes");
            synchronized (lock) {
                // A name is added to the list only after a successful write, so the loop never
                // tries to send a file that was not written.
                persistentFilenames.add(filename);
            }
        } catch (Exception e) {
            Log.e(Config.TAG, "Could not save persistent data for token " + Strings.clean(token), e);
        }
    }

    public List<Event> getPendingEvents() {
        // Read-only view backed by the live Vector, so it reflects later adds and splices.
        return Collections.unmodifiableList(pendingEvents);
    }

    @Override
    public String toString() {
        String result = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
        synchronized (lock) {
            for (Event e : pendingEvents) {
                result += e.toString() + "\n";
            }
            return result + " (size = " + pendingEvents.size() + ")";
        }
    }

    /**
     * One thread per setSession call. Caller threads set quit and forceFlush through quit() and
     * flush(), and run() reads them.
     */
    private class BackgroundThread extends Thread {

        private boolean quit = false;
        private boolean forceFlush = false;
        /**
         * Captured when setSession constructs the thread, after this.session is assigned, so run()
         * later removes this session's mute flag even if the session has changed.
         */
        private Session sessionForThisThread = session;

        public BackgroundThread() {
            super("lanviza-event-manager");
        }

        /**
         * The file was already removed from the list by singleLoop, so if reading or parsing
         * throws, it is logged and not retried this run. A file with no collector key uses the
         * addEvents overload without an endpoint.
         */
        private void sendPersistentFile(String filename) {
            try {
                String data = FileUtils.readEntireFile(filename);
                String token = getTokenFromFilename(filename);
                String collector = getCollectorFromData(data);

                // Set before the request so the loop waits for MyPersistentHandler.
                waitingForResponse = true;
                if (collector == null) {
                    restClient.addEvents(Config.BUILD, token, data,
                        new MyPersistentHandler(filename));
                } else {
                    restClient.addEvents(Config.BUILD, token, collector, data,
                            new MyPersistentHandler(filename));
                }
            } catch(Exception e) {
                waitingForResponse = false;
                Log.e(Config.TAG, "Exception while reading persistent file " + filename, e);
            }
        }

        /**
         * Without a session the batch goes to disk under the anonymous token instead of the
         * network. With a session, MyMemoryHandler saves the same payload to disk if the request
         * fails.
         */
        private void sendEvents(List<Event> events) {
            try {
                if (events.size() == 0) {
                    return;
                }

                JSONArray jsonArray = toJSONArray(events);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put(EVENTS, jsonArray);
                if (restClient != null && restClient.endpoint != null) {
                    jsonObject.put(COLLECTOR, restClient.endpoint);
                }
                String data = jsonObject.toString();

                if (session == null) {
                    Log.v(Config.TAG, "Session has not been started, saving this batch to disk under token " + Session.ANONYMOUS_TOKEN);
                    persistData(Session.ANONYMOUS_TOKEN, data);
                } else {
                    waitingForResponse = true;
                    MyMemoryHandler handler = new MyMemoryHandler(data);
                    restClient.addEvents(Config.BUILD, session.getToken(), data, handler);
                }
            } catch (Exception e) {
                Log.e(Config.TAG, "Failed to send events over the wire", e);
                waitingForResponse = false;
            }
        }

        /**
         * Same batching rule as singleLoop, but each batch becomes one file. Without forceFlush,
         * fewer than 64 events stay in memory; with 150 pending and a flush, three loops write
         * files of 64, 64 and 22.
         */
        private void singleLoopOfflineMode() {
            try {
                List<Event> batch = null;

                synchronized (lock) {
                    // Save up to MAX_BATCHED_EVENTS per file
                    // once we have that many, or when flushing
                    if (forceFlush || pendingEvents.size() >= MAX_BATCHED_EVENTS) {
                        batch = splice(MAX_BATCHED_EVENTS);

                        // Reset forceFlush flag if there are no more pending events
                        if (pendingEvents.isEmpty()) {
                            // The flag is cleared only once memory is empty, so a single flush
                            // keeps draining over consecutive loops.
                            forceFlush = false;
                        }
                    }
                }

                if (batch != null) {
                    JSONArray jsonArray = toJSONArray(batch);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(EVENTS, jsonArray);
                    if (restClient != null && restClient.endpoint != null) {
                        jsonObject.put(COLLECTOR, restClient.endpoint);
                    }
                    String data = jsonObject.toString();
                    String token = session != null ? session.getToken() : Session.ANONYMOUS_TOKEN;
                    persistData(token, data);
                }
            } catch(Exception e) {
                Log.e(Config.TAG, "Failed to save events to disk", e);
            }
        }

        /**
         * Relies on forceFlush having been set, as didCrash does first; otherwise fewer than 64
         * pending events would never be spliced and this loop would not end.
         */
        private void persistAllEventsToDisk() {
            // Persist all events to disk!
            while (pendingEvents.isEmpty() == false) {
                singleLoopOfflineMode();
            }
        }

        /**
         * A disk file and a memory batch can both be sent in one call. waitingForResponse only
         * holds back the next loop, not the second send here.
         */
        private void singleLoop() {
            // Send all heavy payloads if we have them
            if (restClient != null) {
                String filename = null;
                synchronized (lock) {
                    if (persistentFilenames.size() > 0) {
                        Log.d(Config.TAG, "There are " + persistentFilenames.size() + " files on disk, waiting to be sent");
                        filename = persistentFilenames.get(0);
                        // An anonymous file at the head ends the whole method, so memory batches
                        // also wait until updateFileNames renames it under a real token.
                        if (filename.contains("anonymous")) {
                            Log.d(Config.TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            return;
                        }
                        persistentFilenames.remove(0);
                    }
                }

                if (filename != null) {
                    sendingEventsFromDisk = true;
                    sendPersistentFile(filename);
                }
            }

            List<Event> batch = null;
            synchronized (lock) {
                // It is allowed to send up to MAX_BATCHED_EVENTS per request
                // so once we have more than so, send them over the wire
                if (forceFlush || pendingEvents.size() >= MAX_BATCHED_EVENTS) {
                    batch = splice(MAX_BATCHED_EVENTS);

                    // Reset forceFlush flag if there are no more pending events
                    if (pendingEvents.isEmpty()) {
                        forceFlush = false;
                    }
                }
            }

            // Without forceFlush and with fewer than 64 pending events, batch stays null and
            // nothing is sent from memory.
            if (batch != null) {
                if (sendingEventsFromDisk) {
                    sendingEventsFromDisk = false;
                    Log.d(Config.TAG, "All persistent events from disk have been sent to server");
                }
                sendEvents(batch);
            }
        }

        public void flush() {
            // forceFlush is written outside the lock; the lock here only guards the size read for
            // the log line.
            forceFlush = true;
            synchronized (lock) {
                Log.d(Config.TAG, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
            }
        }

        /**
         * Interrupts are swallowed, so interrupting the thread only cuts one sleep short.
         */
        private void safeSleep(long interval) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) { }
        }

        @Override
        public void run() {
            Log.d(Config.TAG, "Starting event uploader background thread");

            boolean realQuit = false;

            // Take all files from disk, we need to send them over the wire!
            refreshFileList();
            // Files saved before a session token existed get this session's token.
            EventQueue.this.updateFileNames();
            long lastFlush = System.currentTimeMillis();

            // The main loop
            while (!realQuit) {
                // Pending events are sent at least every DURATION_BETWEEN_FLUSH, even below a batch.
                if (System.currentTimeMillis() - lastFlush >= DURATION_BETWEEN_FLUSH) {
                    // The timer resets whether or not events were pending.
                    lastFlush = System.currentTimeMillis();
                    if (!pendingEvents.isEmpty()) {
                        flush();
                    }
                }
                if (!waitingForResponse) {
                    Options currentOptions = options;
                    // Sends go over the network only when offline mode is off and there are no
                    // Options, Wi-Fi-only is off, or Wi-Fi is present; otherwise the batch is
                    // written to disk.
                    if (!offlineMode && (currentOptions == null || !currentOptions.isDataOnlyWifiEnabled() || NetworkStatus.hasWifi())) {
                        singleLoop();
                    } else {
                        singleLoopOfflineMode();
                    }
                }
                safeSleep(delayBetweenLoops);

                // A quit takes effect only after the flush has drained memory. Files still listed
                // stay on disk and are picked up by refreshFileList the next time a thread runs.
                if (quit && forceFlush == false && pendingEvents.isEmpty()) {
                    realQuit = true;
                }
            }

            // Removes only this thread's session flag, leaving the entry of any newer session.
            muted.remove(sessionForThisThread);
            sessionForThisThread = null;
        }

        public void quit() {
            // Only sets a flag; run() notices it after its next sleep.
            quit = true;
        }

        //
        // When switching from ANONYMOUS_TOKEN to a real session
        // token, all old sessions would be renamed to reflect the new session.
        //
        public void updateFileNames(final String token) {
            // Only names containing "anonymous" are renamed. The text after the last dot is kept,
            // so an anonymous file with index 000003 becomes <dir>/lanviza-events.<token>.000003.
            Log.v(Config.TAG, "Update saved file names with new token (" + Strings.clean(token) + ")");
            synchronized (lock) {
                for (int i = 0; i < persistentFilenames.size(); ++i) {
                    String curname = persistentFilenames.get(i);
                    curname = Strings.clean(curname);
                    if (curname.contains("anonymous")) {
                        File oldFile = new File(curname);

                        String[] parts = curname.split("\\.");
                        String lastPart = parts[parts.length - 1];
                        String newFilename = oldFile.getParent() + "/lanviza-events." + token + "." + lastPart;
                        newFilename = Strings.clean(newFilename);
                        Log.v(Config.TAG, "Found matching event file, renaming to " + Strings.clean(newFilename));

                        // The list entry is replaced whether or not renameTo succeeds.
                        oldFile.renameTo(new File(newFilename));

                        // Replacing at the same index keeps the send order.
                        persistentFilenames.remove(i);
                        persistentFilenames.add(i, newFilename);
                    }
                }
            }
        }
    }

    /**
     * Returns the text between "/lanviza-events." and the next dot, for example "abc" from
     * /p/lanviza-events.abc.000004. It returns null when the prefix is absent or no dot follows.
     */
    private static String getTokenFromFilename(String filename) {
        // lastIndexOf is used so only the last occurrence of "/lanviza-events." in the path
        // counts.
        int startTokenIdx = filename.lastIndexOf("/lanviza-events.");
        if (startTokenIdx >= 0) {
            startTokenIdx += "/lanviza-events.".length();
            int endTokenIdx = filename.indexOf('.', startTokenIdx);
            if (endTokenIdx > 0) {
                return filename.substring(startTokenIdx, endTokenIdx);
            }
        }

        Log.e(Config.TAG, "Could not parse token from " + filename);
        return null;
    }

    /**
     * Returns null when the data is not a JSON object or has no string collector key, and
     * sendPersistentFile then uses the default endpoint.
     */
    private static String getCollectorFromData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            return jsonObject.getString(COLLECTOR);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Files are added in the order listFiles returns, which File does not define. Nothing is
     * deduplicated. New files are numbered after the highest index found, so none overwrites one.
     */
    private void refreshFileList() {
        // With no path nothing is loaded and the file index stays where it is.
        if (persistentLocationPath == null) {
            return;
        }

        String prefix = "lanviza-events";
        File[] persistent = new File(persistentLocationPath).listFiles(
                new PrefixFilenameFilter(prefix));
        // listFiles returns null when the path is not a readable directory.
        if (persistent == null) {
            return;
        }

        synchronized (lock) {
            for (File file : persistent) {
                persistentFilenames.add(file.getAbsolutePath());
                // For example, lanviza-events.abc.000012 yields "000012", which is 12. A name with
                // a non-digit tail is still queued but leaves the index unchanged.
                String index = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                if (index.matches("[0-9]+")) {
                    persistentFileIndex = Math.max(persistentFileIndex, Integer.parseInt(index));
                }
            }
        }
    }

    /**
     * Sorts the array in place and returns it. If the comparator throws, each file and its
     * timestamp are logged and the array is returned in whatever order it reached.
     */
    private File[] sortByModificationTime(File[] files) {
        try {
            // Try sorting
            Arrays.sort(files, compareByLastModified);
        } catch(Exception ee) {
            Log.e(Config.TAG, "Exception while sorting these files:");
            for (File file : files) {
                Log.e(Config.TAG, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return files;
    }

    /**
     * Handles the reply for one disk file; onFinish clears waitingForResponse so the loop can send
     * again.
     */
    private class MyPersistentHandler extends AsyncHttpResponseHandler {

        private String filename;

        private MyPersistentHandler(String filename) {
            this.filename = filename;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(Config.TAG, "Successfully sent " + filename + " over the wire");

            // The file is deleted only after success; singleLoop already removed its list entry.
            new File(filename).delete();
            delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
        }

        @Override
        public void onFailure(Throwable e, String response) {
            Log.v(Config.TAG, "Failed to send " + filename + " over the wire, adding back to queue");
            super.onFailure(e, response);

            synchronized (lock) {
                // Put back at the front so it is retried before any other file, while the doubled
                // delay spaces out the retries.
                persistentFilenames.add(0, filename);
            }

            delayBetweenLoops = Math.min(delayBetweenLoops * 2, MAX_INTERVAL_BETWEEN_LOOPS);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            waitingForResponse = false;
        }
    }

    /**
     * Keeps the serialized payload, collector key included, so a failed request can be written to
     * disk unchanged.
     */
    private class MyMemoryHandler extends AsyncHttpResponseHandler {

        private String data;

        public MyMemoryHandler(String data) {
            this.data = data;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);

            delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            waitingForResponse = false;
        }

        @Override
        public void onFailure(Throwable e, String response) {
            super.onFailure(e, response);

            Log.v(Config.TAG, "Failed to send some events over the wire, saving to disk");
            // The token is read when the failure arrives, so a session set in the meantime gets
            // the file under its own token.
            String token = (session != null) ? session.getToken() : Session.ANONYMOUS_TOKEN;
            persistData(token, data);

            delayBetweenLoops = Math.min(delayBetweenLoops * 2, MAX_INTERVAL_BETWEEN_LOOPS);
        }
    }

    public void addMetaEvent(int type) {
        Map<String, Object> meta = new HashMap<String, Object>(1);
        meta.put("type", type);
        // Built with numeric type 16 and a meta map, and passed through add(), so muting and the
        // 4096 cap apply.
        Event event = new Event(16, meta);
        add(event);
    }

    public void addMetaEvent(int type, String data1Name, Object data1Value) {
        Map<String, Object> meta = new HashMap<String, Object>(2);
        meta.put("type", type);
        // If data1Name is "type", this value replaces the type put just before, since HashMap
        // keeps one value per key.
        meta.put(data1Name, data1Value);
        Event event = new Event(16, meta);
        add(event);
    }
}
