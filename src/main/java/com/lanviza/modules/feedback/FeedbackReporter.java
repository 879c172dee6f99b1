package com.lanviza.modules.feedback;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores feedback as a JSON data file plus an optional screenshot file that share a timestamp
 * suffix, and uploads them later.
 */
public class FeedbackReporter {

    /**
     * Writes feedback data
     * Writes screenshot, if any
     *
     * @param metaData     feedback data, stored as JSON
     * @param screenshot   screenshot bytes, may be null
     * @param filesDirPath directory to write into
     */
    public static void writeFeedbackToDisk(Map<String, String> metaData, byte[] screenshot, String filesDirPath) {
        // Both files get the same timestamp so uploadFeedback can find the screenshot from the
        // data file name.
        long timestamp = System.currentTimeMillis();

        FileUtils.writeEntireFileSafely(new File(filesDirPath + "/lanviza-feedback.data." + timestamp), new JSONObject(metaData).toString().getBytes());

        if (screenshot != null) {
            FileUtils.writeEntireFileSafely(new File(filesDirPath + "/lanviza-feedback.screenshot." + timestamp), screenshot);
        }
    }

    /**
     * Finds any saved feedback data and sends them
     */
    public static void uploadFeedback(String filesPathAbsolute, RestClient restClient) {

        String[] files = read(filesPathAbsolute);

        // read returns null when the path is null or the directory cannot be listed.
        if (files == null) {
            return;
        }

        for (String f : files) {
            try {
                log("Sending " + f);

                File file = new File(filesPathAbsolute + "/" + f);
                String fileExtension;

                // The listing also holds screenshot files. Only data files start an upload, and
                // their screenshot is found by suffix.
                if (!f.contains("lanviza-feedback.data.")) {
                    continue;
                }

                // The text after the last dot is the timestamp. For example,
                // "lanviza-feedback.data.1700" gives "1700".
                fileExtension = getFileExtension(file);

                String jsonString = FileUtils.readEntireFile(file);

                // The contents hold the session token, which stays out of the log.
                log("Read " + jsonString.length() + " characters from " + f);

                RequestParams jsonParams = new RequestParams();

                JSONObject jsonObject = new JSONObject(jsonString);

                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Each value is read as a string, matching writeFeedbackToDisk, which stores a
                    // string-to-string map.
                    jsonParams.put(k, jsonObject.getString(k));
                }

                // read screenshot
                File screenshotFile = new File(filesPathAbsolute + "/lanviza-feedback.screenshot." + fileExtension);
                if (screenshotFile.exists()) {
                    byte[] imageData = FileUtils.readEntireFileRaw(screenshotFile);
                    if (imageData != null) {
                        jsonParams.put("screenshot", new ByteArrayInputStream(imageData));
                    }
                }

                // Send anonymous feedback unless there is a session
                if (!jsonObject.has("sessionToken")) {
                    log("Sending anonymous feedback");
                    // Both paths are removed after success, including the screenshot path when no
                    // screenshot exists.
                    restClient.addAnonymousUserFeedback(jsonParams, new RemoveFileUponSuccess(file.getAbsolutePath(), screenshotFile.getAbsolutePath()));
                } else {
                    log("Sending feedback with its sessionToken");
                    restClient.addUserFeedback(jsonParams, new RemoveFileUponSuccess(file.getAbsolutePath(), screenshotFile.getAbsolutePath()));
                }

            } catch (Exception e) {
                log("Could not read stack feedback data from " + f, e);
            }
        }
    }

    /**
     * How many feedback entries are stored on disk
     */
    public static int feedbackCount(String filesPathAbsolute) {

        int count = 0;

        String files[] = read(filesPathAbsolute);

        if (files == null) {
            return count;
        }

        for (String f : files) {
            // Screenshot file names have no ".data." part, so they are not counted.
            if (f.contains(".data.")) {
                count += 1;
            }
        }

        return count;
    }

    /**
     * Lists the feedback files stored on disk
     */
    private static String[] read(String path) {
        Log.v(Config.TAG, "Absolute path: " + path);

        String list[] = null;

        if (path != null) {
            try {
                File dir = new File(path + "/");
                list = dir.list(new PrefixFilenameFilter("lanviza-feedback"));

                if (list != null && list.length > 0) {
                    log("Found " + list.length + " feedback");
                } else {
                    log("No previous feedback found");
                }

            } catch (Exception e) {
                log("Can't send old feedback", e);
            }
        }

        return list;
    }

    /**
     * @param f File to analyse
     * @return the part of the file name after the last dot (the timestamp)
     */
    private static String getFileExtension(File f) {
        final String fileName = f.getName();

        String extension = "";

        try {
            // For a name with no dot, lastIndexOf returns -1, so the whole name is returned.
            final int pos = fileName.lastIndexOf(".");
            extension = fileName.substring(pos + 1);
        } catch (Exception ignored) {

        }
        return extension;
    }

    private static void log(String message) {
        Log.v(Config.TAG, message);
    }

    private static void log(String message, Throwable e) {
        Log.e(Config.TAG, message, e);
    }
}
