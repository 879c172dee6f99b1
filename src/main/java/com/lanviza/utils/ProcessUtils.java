/*
 * Inspects Linux processes by reading /proc and asks ActivityManager about the running services.
 * The UID of each process is parsed from the "Uid:" line of /proc/<pid>/status and memoised in a
 * static map. getLogcatZombiePIDS combines the process list, the cached UID lookup and the process
 * name to find logcat processes owned by a given UID. isLogcatZombiePID checks one pid against a
 * stricter rule that also requires a parent pid of 1. The service methods match the current
 * process id against ActivityManager's list of running services.
 */
package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessUtils {
    /**
     * Cache from pid to UID, with -1 recorded for failed lookups. Nothing in this class removes
     * entries, and the plain HashMap is not synchronized.
     */
    private static Map<Integer, Integer> pidToUid = new HashMap<Integer, Integer>(64);
    public static int getUidOfProcess(int pid){
        // Search pid2uid cache for uid
        if(pidToUid.containsKey(pid)){
            // A cache hit, including a cached -1, skips reading the file entirely.
            return pidToUid.get(pid);
        }

        BufferedReader statFileReader = null;
        try {
            String statLine = "";
            // Open file containing information about process identified by pid
            final String statFileName = "/proc/" + pid + "/status";
            statFileReader = new BufferedReader(new FileReader(statFileName));
            String line;

            while ((line = statFileReader.readLine())  != null){
                // If individual line starts with "Uid:", we've found required line
                if (line.startsWith("Uid:")){
                    statLine = line;
                    break;
                }
            }

            // If we weren't able to find data required, return -1
            if(statLine.length() <= 0){
                statFileReader.close();
                pidToUid.put(pid, -1);
                return -1;
            }

            // Split into parts separated by whitespace
            final String statSubstring[] = statLine.split("\\s");
            int uid;
            try {
                // Put result in cache
                uid = Integer.valueOf(statSubstring[1]);
                pidToUid.put(pid, uid);
            }
            catch (NumberFormatException ex){
                uid = -1;
                pidToUid.put(pid, uid);
            }

            statFileReader.close();
            return uid;
        }
        catch (Exception ex){
            // Covers a missing /proc entry (process already gone or not readable) as well as an
            // index error from a malformed line.
            pidToUid.put(pid, -1);
            return -1;
        }
        finally {
            // Also closes the file when a read fails part way.
            close(statFileReader);
        }
    }

    public static int getUidOfProcess(String pid){
        int uid;
        try {
            // A non-numeric pid string gives -1 without reading /proc or touching the cache.
            uid = getUidOfProcess(Integer.valueOf(pid));
        }
        catch (NumberFormatException e){
            uid = -1;
        }
        return uid;
    }

    /**
     * Returns true only when the status file shows the given UID, a parent pid of 1 and the name
     * "logcat". The first of these lines that does not match returns false at once, and any read
     * or parse error also gives false.
     */
    public static boolean isLogcatZombiePID(int pid, int uid) {

        boolean isLogcatFound = false;
        boolean isPPidEqualTo1Found = false;
        boolean isUidFound = false;

        BufferedReader statFileReader = null;
        try {
            // Open file containing information about process identified by pid
            final String statFileName = "/proc/" + pid + "/status";
            String line;
            statFileReader = new BufferedReader(new FileReader(statFileName));

            // Read process information line by line...
            while ((line = statFileReader.readLine()) != null) {

                // Ensure the correct uid is associated with this process.
                if (line.startsWith("Uid:")) {

                    // Split into parts by whitespace
                    int parsedUid = Integer.valueOf(line.split("\\s")[1]);

                    if (parsedUid != uid) {
                        // uid not match
                        statFileReader.close();
                        return false;
                    }
                    else {
                        isUidFound = true;
                    }
                }

                // Ensure the parent pid of the process in question is 1.
                if (line.startsWith("PPid:")) {
                    int parsedPPID = Integer.valueOf((line.split("\\s")[1]));

                    if (parsedPPID != 1) {
                        // match but parent not 1. bailing
                        statFileReader.close();
                        return false;
                    }
                    else {
                        isPPidEqualTo1Found = true;
                    }
                }

                // Ensure name of process is 'logcat'.
                if (line.startsWith("Name:")) {

                    String name = line.split("\\s")[1];

                    if (!name.equals("logcat")){
                        // match but not logcat
                        statFileReader.close();
                        return false;
                    }
                    else {
                        isLogcatFound = true;
                    }
                }

                // all conditions met
                if (isLogcatFound && isUidFound && isPPidEqualTo1Found) {
                    statFileReader.close();
                    return true;
                }
            }

            statFileReader.close();
        }
        catch (Throwable e){
            return false;
        }
        finally {
            close(statFileReader);
        }

        // Reached when the file ends before all three fields have been seen.
        return false;
    }

    /**
     * Returns matching pids each prefixed by a comma, e.g. ",812,905", or "" when none match.
     * Unlike isLogcatZombiePID, this does not check the parent pid, and it reads UIDs through the
     * cache.
     */
    public static String getLogcatZombiePIDS(int uid){
        List<String> pids = getAllRunningProcessIds();
        String logcatPids = "";

        for(String pid : pids){
            // If correct UID and process name is logcat
            if (getUidOfProcess(pid) == uid &&
                getProcessName(pid).equals("logcat")){
                logcatPids += "," + pid;
            }
        }

        return logcatPids;
    }

    /**
     * Returns the first word after "Name:", or "" when the line is absent or the file cannot be
     * read.
     */
    private static String getProcessName(String pid) {
        final String statFileName = "/proc/" + pid + "/status";
        String processName;
        BufferedReader statFileReader = null;
        try {
            String line;
            statFileReader = new BufferedReader(
                    new FileReader(statFileName));
            while ((line = statFileReader.readLine()) != null) {
                if (line.startsWith("Name:")) {
                    processName = line.split("\\s")[1];
                    statFileReader.close();
                    return processName;
                }
            }
            statFileReader.close();
            return "";
        } catch (Exception e) {
            return "";
        } finally {
            close(statFileReader);
        }
    }

    private static void close(Closeable reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            // nothing more can be done
        }
    }

    /**
     * Process directories in /proc are the entries whose names parse as integers; entries such as
     * "self" or "meminfo" are skipped.
     */
    public static List<String> getAllRunningProcessIds() {
        String[] files = new File("/proc/").list();
        List<String> pids = new LinkedList<String>();
        for (int x = 0; x < files.length; x++) {
            if (ProcessUtils.isInteger(files[x])) {
                pids.add(files[x]);
            }
        }
        return pids;
    }

    private static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public static boolean isService(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service with no practical limit.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningServiceInfo info: services) {
            if (info.pid == myPid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the short class name of the first running service found in this process, or null
     * when the process hosts none.
     */
    public static String getServiceName(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningServiceInfo info: services) {
            if (info.pid == myPid) {
                return info.service.getShortClassName();
            }
        }
        return null;
    }
}
