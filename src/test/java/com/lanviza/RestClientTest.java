package com.lanviza;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * RestClient's requests against the server stand-in on 127.0.0.1: the handler hears success or
 * failure, then onFinish last.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private static ServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerStub("fail.addUserFeedback=1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static class RecordingHandler extends AsyncHttpResponseHandler {
        final List<String> calls = new ArrayList<String>();
        final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onSuccess(String content) {
            calls.add("success " + content);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            calls.add("failure " + content);
        }

        @Override
        public void onFinish() {
            calls.add("finish");
            finished.countDown();
        }

        List<String> await() throws InterruptedException {
            assertTrue(finished.await(20, TimeUnit.SECONDS));
            return calls;
        }
    }

    @Test
    public void successSendsFieldsAndFilesThenFinishes() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        new RestClient(server.endpoint()).addEvents("build-1", "token-1", "{\"events\":[]}", handler);
        assertEquals("[success {\"status\":\"ok\"}, finish]", handler.await().toString());
        assertEquals("{\"events\":[]}\n", new String(Files.readAllBytes(server.file("events/token-1.jsonl").toPath())));

        handler = new RecordingHandler();
        RequestParams params = new RequestParams();
        params.put("sessionToken", "token-1");
        params.put("name", "notes.txt");
        java.io.File file = java.io.File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "hello".getBytes());
        params.put("file", file);
        new RestClient(server.endpoint()).attachFile(params, handler);
        assertTrue(handler.await().get(0).contains("/files/token-1/notes.txt"));
        assertEquals("hello", new String(Files.readAllBytes(server.file("files/token-1/notes.txt").toPath())));
    }

    @Test
    public void errorStatusAndRefusedConnectionAreFailures() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        new RestClient(server.endpoint()).addUserFeedback(new RequestParams(), handler);
        List<String> calls = handler.await();
        assertTrue(calls.get(0), calls.get(0).startsWith("failure {\"status\":\"fail\""));
        assertEquals("finish", calls.get(1));

        handler = new RecordingHandler();
        new RestClient("http://127.0.0.1:1/services/").addUserFeedback(new RequestParams(), handler);
        assertEquals("[failure null, finish]", handler.await().toString());
    }
}
