/*
 * Runs a logcat process and reads its text output line by line, turning each line from this
 * process into timestamp, level, tag and text for the listener. run owns the process and loops
 * until quit or the end of the output, and quit destroys the process so that a blocked read ends.
 * timeLogcatFormat parses one line with a regex, and getTimeStempFromString turns its time into
 * epoch milliseconds.
 */
package com.lanviza.modules.logs;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader extends LogReader {
  protected static final String LANVIZA_LOGCAT_READER = "lanviza-logcat-reader";
  private Pattern pattern = null;
  /**
   * Logcat lines carry month and day but no year, so the year taken at construction is prefixed;
   * lines read after the year changes still get the old year.
   */
  private final int year;
  private final String pidString;
  private InputStreamReader inputStreamReader;
  /**
   * volatile because quit reads and destroys the process that run started.
   */
  private volatile java.lang.Process process;

  public LogcatReader(LogListener listener) {
    super(listener);
    setName(LANVIZA_LOGCAT_READER);
    year = Calendar.getInstance().get(Calendar.YEAR);
    pidString = String.valueOf(myPid);
  }

  @Override
  public void run() {
    try {
      String line;
      process = Runtime.getRuntime().exec(Strings.LOGCAT_CMDLINE_TIME);

      inputStreamReader = new InputStreamReader(process.getInputStream());
      BufferedReader reader = new BufferedReader(inputStreamReader);

      while (!quit) {
        if ((line = reader.readLine()) == null) {
          break;
        }
        if (!mute) {
            // Muted lines are read and dropped but still reach the sleep and logsEnabled below,
            // while lines that fail to parse or belong to another pid skip both through continue.
            LogObject log = timeLogcatFormat(line, pidString);
            if (log == null) {
                continue;
            } else {
                listener.onNewLog(log.timestemp, log.level, log.tag, log.text);
            }
        }


        Thread.sleep(1);
        logsEnabled = true;
      }

      // Failure is reported only when the stream ends before any line reached the point above,
      // and not after quit.
      if (!logsEnabled && !quit) {
        listener.onLogFailure();
      }

      process.destroy();
    } catch (Throwable t) {
      if (process != null) {
        process.destroy();
      }
      Log.e(Config.TAG, "Throwable", t);
    }

    if (inputStreamReader != null) {
      inputStreamReader = null;
    }
  }

  @Override
  public void quit() {
    super.quit();

    if (inputStreamReader != null) {
      inputStreamReader = null;
    }
    // Ending logcat ends its output, so a reader blocked waiting for the next line returns.
    if (process != null) {
      process.destroy();
    }
  }

    /**
     * Groups: 1 is the month-day time with milliseconds, 2 the level letter, 3 the tag, 4 the pid
     * inside parentheses and 5 the text after the colon. Returns null when the line does not match
     * or the pid differs.
     */
    LogObject timeLogcatFormat(String msg, String pid) {
        LogReader.LogObject log = null;
        Matcher m;
        String timeStamp;
        log = new LogReader.LogObject();

        if(pattern == null)
        {
            // Compiled on first use and reused for every later line.
            pattern = Pattern.compile("^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) (\\w)/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");
        }

        m = pattern.matcher(msg);
        if (m.matches()) {
            log.pid= m.group(4);
            if (log.pid.equals(pid)) {
                timeStamp = year + "-" + m.group(1);

                log.timestemp = getTimeStempFromString(timeStamp);
                log.level = m.group(2).trim();
                log.tag   = m.group(3).trim();
                log.text = m.group(5);
            } else {
                return  null;
            }
        } else {
            return null;
        }

        return log;
    }

    private long getTimeStempFromString(String dateToParse) {
        // Receives year-MM-dd HH:mm:ss.mmm; the three-digit fraction is parsed as milliseconds,
        // and any parse error yields 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");

        try {
            Date date = format.parse(dateToParse);

            return date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
