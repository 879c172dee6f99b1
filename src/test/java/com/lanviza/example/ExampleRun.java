package com.lanviza.example;

import android.content.Intent;

import com.lanviza.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Runs the example app under Robolectric against the server the README starts, then prints the
 * session token and what the server stored. Run with -Dtest=ExampleRun -Dlanviza.server=URL
 * -Dlanviza.data=DATA_DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Intent intent = new Intent().putExtra("server", System.getProperty("lanviza.server"));
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        TestSupport.waitForSession();
        final String token = TestSupport.engine().session().getToken();
        System.out.println("Session token: " + token);

        // Ending the session sends the events still in memory.
        TestSupport.stopSession();
        final File data = new File(System.getProperty("lanviza.data"));
        TestSupport.waitFor(() -> new File(data, "events/" + token + ".jsonl").exists());
        System.out.println("The server stored:");
        try (Stream<Path> files = Files.walk(data.toPath())) {
            files.filter(Files::isRegularFile).forEach(path ->
                    System.out.println("  " + data.toPath().relativize(path) + " (" + path.toFile().length() + " bytes)"));
        }
        for (String line : Files.readAllLines(new File(data, "events/" + token + ".jsonl").toPath())) {
            System.out.println("  events: " + line);
        }
    }
}
