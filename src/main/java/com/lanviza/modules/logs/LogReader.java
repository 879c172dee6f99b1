package com.lanviza.modules.logs;

/**
 * A thread that reads this process's log entries and hands them to the listener.
 */
public abstract class LogReader extends Thread {

    protected final LogListener listener;
    protected volatile boolean quit = false;
    /**
     * While true, entries are not forwarded.
     */
    protected volatile boolean mute = false;
    protected final int myPid;
    /**
     * Set once an entry has been read, so a reader that read nothing can report failure.
     */
    protected boolean logsEnabled = false;

    public LogReader(LogListener listener) {
        this.listener = listener;
        this.myPid = android.os.Process.myPid();
        setDaemon(true);
    }

    public void quit() {
        quit = true;
    }

    public static class LogObject {
        public long timestemp;
        public String level;
        public String tag;
        public String text;
        public String pid;
    }
}
