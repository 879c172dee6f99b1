/*
 * Starts a separate Java process that runs the server source file with a temporary data folder and
 * a settings file. It gives tests the endpoint, DeveloperOptions aimed at that endpoint, and
 * readers for the files the server writes. The constructor writes the settings first, then
 * launches, then blocks until the first stdout line names the port. Tests change the server's
 * answers between calls with setSettings and must call stop when done.
 */
package com.lanviza;

import com.lanviza.engine.Engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs stubs/LanviZaServer.java in a process of its own, with a fresh data folder.
 */
public class ServerStub {

    public final File dataDir;
    private final File settings;
    private final Process process;
    public final int port;

    public ServerStub(String... settingsLines) throws Exception {
        dataDir = Files.createTempDirectory("lanviza-server").toFile();
        settings = new File(dataDir, "settings.properties");
        setSettings(settingsLines);
        // The java launcher runs the single source file directly. stderr is discarded, so no
        // reader is needed for it.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LanviZaServer.java", "0",
                dataDir.getAbsolutePath(), settings.getAbsolutePath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the server prints its first line, and the port is whatever remains after
        // "listening on " is stripped. If the process ends before printing, readLine returns null
        // and replace throws.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        port = Integer.parseInt(line.replace("listening on ", ""));
    }

    public String endpoint() {
        return "http://127.0.0.1:" + port + "/services/";
    }

    public DeveloperOptions developerOptions() {
        DeveloperOptions options = new DeveloperOptions();
        // Points the engine at this server through the endpoint option and sets nothing else.
        options.setOptions(java.util.Collections.singletonMap(Engine.APP_SERVER_ENDPOINT_OPTION, endpoint()));
        return options;
    }

    /**
     * Lines of the settings file, such as "options=video,logcat"; read by the server at each call.
     */
    public void setSettings(String... lines) throws Exception {
        // Overwrites the whole file with the lines joined by newlines, so a call with no lines
        // leaves it empty.
        FileWriter writer = new FileWriter(settings);
        writer.write(String.join("\n", lines));
        writer.close();
    }

    public File file(String path) {
        return new File(dataDir, path);
    }

    public Properties properties(String path) throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(file(path));
        properties.load(in);
        in.close();
        return properties;
    }

    /**
     * Every event the server stored for the session, in the order received.
     */
    public List<JSONObject> events(String sessionToken) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // Each line of the file is one JSON batch with an events array, and the batches are
        // flattened in file order. A session with no file yields an empty list.
        File file = file("events/" + sessionToken + ".jsonl");
        if (file.exists()) {
            for (String batch : Files.readAllLines(file.toPath())) {
                JSONArray array = new JSONObject(batch).getJSONArray("events");
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return events;
    }

    /**
     * Returns once the server is down.
     */
    public void stop() {
        // destroy asks the process to end, and onExit().join waits until it has.
        process.destroy();
        process.onExit().join();
    }
}
