package com.lanviza.recording;

import com.lanviza.ServerStub;
import com.lanviza.TestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * One server stand-in for all tests of a class; each test stops the SDK it began.
 */
public abstract class RecordingTestBase {

    protected static ServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerStub();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }
}
