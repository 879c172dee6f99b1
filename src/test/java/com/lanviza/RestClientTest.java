/*
 * Checks that RestClient reports failures to its handler, with onFinish after them. A ServerStub
 * set to fail addUserFeedback gives an error reply, and a client aimed at port 1 on the loopback
 * address gets no connection. RecordingHandler logs each callback in order, and a latch lets the
 * test wait for onFinish.
 */
package com.lanviza;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * RestClient's failed requests against the server stand-in on 127.0.0.1: the handler hears the
 * failure, then onFinish last.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private static ServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The setting line makes the server answer addUserFeedback with a fail status. One server
        // process serves every test in the class.
        server = new ServerStub("fail.addUserFeedback=1");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static class RecordingHandler extends AsyncHttpResponseHandler {
        final List<String> calls = new ArrayList<String>();
        /**
         * Counted down only in onFinish, so await returns after the last callback has been
         * recorded.
         */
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
            // Fails the test if onFinish does not arrive within 20 seconds, instead of hanging.
            assertTrue(finished.await(20, TimeUnit.SECONDS));
            return calls;
        }
    }

    @Test
    public void errorStatusAndRefusedConnectionAreFailures() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        new RestClient(server.endpoint()).addUserFeedback(new RequestParams(), handler);
        List<String> calls = handler.await();
        // The failure content is the body the server sent, a JSON object with a fail status. The
        // message argument shows the actual call when it does not match.
        assertTrue(calls.get(0), calls.get(0).startsWith("failure {\"status\":\"fail\""));
        assertEquals("finish", calls.get(1));

        handler = new RecordingHandler();
        // Nothing answers on port 1, so the failure comes with null content, followed by finish.
        new RestClient("http://127.0.0.1:1/services/").addUserFeedback(new RequestParams(), handler);
        assertEquals("[failure null, finish]", handler.await().toString());
    }
}
