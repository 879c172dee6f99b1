package com.lanviza.appState;

import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;

/**
 * What the modules read of the running SDK: the session, its clients and options, and the app.
 */
public interface AppStateProvider {

    Session session();

    /**
     * Client of the app server, which starts sessions and takes crash reports and feedback.
     */
    RestClient getAppClient();

    String filesDirPath();

    RestClientFactory getRestClientFactory();

    /**
     * True while a session the server started is running.
     */
    boolean isValidSession();

    Options getOptions();

    String getCurrentActivityName();

    String getPlatform();

    String getBundleVersion();

    String getBundleShortVersion();

    String getBundleIdentifier();

    EventQueue getEventQueue();

    HiddenViews getHiddenViews();
}
