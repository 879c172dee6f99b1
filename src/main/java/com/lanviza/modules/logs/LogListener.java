package com.lanviza.modules.logs;

public interface LogListener {

    /**
     * A log entry of this process: time in ms, level letter such as "D", tag and message.
     */
    void onNewLog(long time, String level, String tag, String text);

    /**
     * The reader could not read any log, so another source may be tried.
     */
    void onLogFailure();
}
