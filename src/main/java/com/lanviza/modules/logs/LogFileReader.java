/*
 * Reads raw binary entries from the log device /dev/log/main, keeps only the entries written by
 * this process, and passes each one to the listener as timestamp, level, tag and text. run opens
 * the device, starts a watchdog timer and loops on read until quit, end of stream or an error.
 * formatLogFromByteArray decodes one entry from the buffer. The watchdog and run's error path
 * share onLogFailureCalled, so the listener hears onLogFailure at most once.
 */
package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogFileReader extends LogReader {

  protected static final String LANVIZA_LOGFILE_READER = "lanviza-logfile-reader";
  public static final String DEV_LOG_MAIN = "/dev/log/main";
  /**
   * Indexed by the entry's priority byte, 0 through 7; Log.ASSERT is 7, so every accepted priority
   * has a letter.
   */
  private static final String[] levels = new String[] {
    "V", "V", "V", "D", "I", "W", "E", "A"
  };

  // max length of android log entry.
  private static final int MAX_LOG_ENTRY_SIZE = 4096;
  /**
   * Bytes before the payload: the payload length sits at 0-1, the pid at 4-7, seconds at 12-15 and
   * nanoseconds at 16-19, each little-endian.
   */
  private static final int HEADER_SIZE = 20;
  private FileInputStream reader;
  private int logsRead = 0;
  private final AtomicBoolean onLogFailureCalled = new AtomicBoolean(false);

  /**
   * Fires once, 2000 ms after run opens the device; if no entry has been read by then, it stops
   * the reader, closes the stream and reports failure.
   */
  private TimerTask deadLogfileTimeTask = new TimerTask() {

      @Override
      public void run() {
          if (logsRead == 0){
              Log.d(Config.TAG, "Logfile watchdog woke up, and no logs were read");
              quit();
              try {
                  reader.close();
              } catch (Throwable t) {}
              // run's catch block uses the same flag, so if closing the stream makes the blocked
              // read throw, the failure is still reported only once.
              if (onLogFailureCalled.compareAndSet(false, true)) {
                  listener.onLogFailure();
              }
          }
      }
  };

  public LogFileReader(LogListener listener) {
    super(listener);
    setName(LANVIZA_LOGFILE_READER);
  }

  @Override
  public void run() {
    Timer deadLogfileTimeTimer = null;
    try {
      int len;
      byte[] msgArray  = new byte[MAX_LOG_ENTRY_SIZE];

      reader = new FileInputStream(DEV_LOG_MAIN);
      deadLogfileTimeTimer = new Timer("lanviza-log-watchdog");
      deadLogfileTimeTimer.schedule(deadLogfileTimeTask, 2000);

      while (!quit) {
          // While muted, nothing is read, and the check repeats every second.
          if (mute) {
              Thread.sleep(1000);
              continue;
          }

        // The code treats each read as exactly one entry, which must fit in MAX_LOG_ENTRY_SIZE
        // bytes.
        len = reader.read(msgArray);

        if (len < 0) {
          Log.e(Config.TAG, "Can't read from Android log file ");
          break;
        };

        // Counted before the pid filter, so entries from other processes also keep the watchdog
        // from firing.
        logsRead++;
        LogObject log = formatLogFromByteArray(msgArray, len, myPid);
        if (log != null) {
          listener.onNewLog(log.timestemp, log.level, log.tag, log.text);
        }
      }

      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Log.e(Config.TAG, "IOException", e);
        }
      }
      
      deadLogfileTimeTask.cancel();
      deadLogfileTimeTimer.cancel();

    } catch (Throwable t) {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Log.e(Config.TAG, "IOException", e);
        }
      }
      if (deadLogfileTimeTimer != null) {
        deadLogfileTimeTask.cancel();
        deadLogfileTimeTimer.cancel();
      }
      if (onLogFailureCalled.compareAndSet(false, true)) {
        listener.onLogFailure();
      }
    }
  }

  /**
   * Returns null for other processes' entries. The payload is a priority byte, a tag ending in
   * NUL, then text ending in NUL, and strpos finds each NUL within the payload length. Timestamp
   * example: 100 seconds and 250000000 nanoseconds give 100 * 1000 + 250 = 100250 ms.
   */
  LogObject formatLogFromByteArray(byte[]msg, int msglen, int mypid) {
    LogReader.LogObject log = new LogReader.LogObject();
    int pid = (msg[4] & 0xff)       |
      (msg[5] & 0xff) << 8  |
      (msg[6] & 0xff) << 16  |
      (msg[7] & 0xff) << 24;

    if (pid != mypid) {
      return null;
    }

    log.pid = String.valueOf(pid);
    int secs = (msg[12] & 0xff)       |
      (msg[13] & 0xff) << 8  |
      (msg[14] & 0xff) << 16  |
      (msg[15] & 0xff) << 24;
    int nsecs = (msg[16] & 0xff)       |
      (msg[17] & 0xff) << 8  |
      (msg[18] & 0xff) << 16  |
      (msg[19] & 0xff) << 24;
    log.timestemp = secs * 1000L + nsecs / 1000000L;
    int payloadLen = (msg[0] & 0xff) | (msg[1] & 0xff) << 8;
    byte payloadLevel = msg[HEADER_SIZE];
    int tagEnd = strpos(msg, HEADER_SIZE + 1, HEADER_SIZE + payloadLen);
    int messageEnd = strpos(msg, tagEnd + 1, HEADER_SIZE + payloadLen);

    // With no NUL before the end of the payload, the text runs to the last byte read.
    if(messageEnd == -1) {
      messageEnd = msglen - 1;
    }

    // -1 to remove '\n'
    if (messageEnd > 0 && msg[messageEnd - 1] == '\n') {
      --messageEnd;
    }

    // HEADER_SIZE + 1 ... to remove priority
    log.tag = new String(msg, HEADER_SIZE + 1, tagEnd - (HEADER_SIZE+1));
    log.text = new String(msg, tagEnd + 1, messageEnd - (tagEnd+1));
    // Priorities above 7 fall back to "D".
    log.level = (payloadLevel <= Log.ASSERT) ? levels[payloadLevel] : "D";
    return log;
  }

  private int strpos(byte[] bytes, int start, int end) {
    for(int i = start; i < end; ++i){
      if (bytes[i] == 0) return i;
    }
    return -1;
  }

}
