/*
 * Saves what the screen showed at a crash and uploads it when the next session starts.
 * saveLastScreenshot writes up to three files: a scaled JPEG, a map of upload parameters and, if a
 * view node exists, a JSON event. Their names share the suffix ".<session token>.<timestamp>",
 * which ties them together. uploadLastScreenshot lists the screenshot files and swaps the prefix
 * to find the parameters and view node. It then sends each through a RestClient for the endpoint
 * stored in the parameters. Each file is deleted only when its request succeeds. Saving needs a
 * valid session with video enabled.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.config.Options;
import com.lanviza.events.Event;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastScreenshotReporter extends LifecycleCallbacks {

    /**
     * A fixed sequence number is stored in the saved view node event and also sent with the
     * screenshot, so the two match on the server.
     */
    private String screenshotSeq = "1000000";

    private final AppStateProvider stateProvider;

    public LastScreenshotReporter(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    @Override
    public void onStartNewSession(Context context) {
        uploadLastScreenshot();
    }

    @Override
    public void onCrash(Context context, BitmapAndViewNode bitmapAndViewNode) {
        saveLastScreenshot(bitmapAndViewNode);
    }

    /**
     * Sends the screenshots (and view nodes) cached from a crashed
     * session, so we can know what happened prior to the crash.
     */
    void uploadLastScreenshot() {

        // read never returns null, so when no screenshot exists the loop runs zero times.
        for (String f : read()) {
            try {
                log("Sending " + f);

                // Names from the listing are relative, so each one is joined with the files
                // directory.
                File file = new File(stateProvider.filesDirPath() + "/" + f);
                byte[] imageData = FileUtils.readEntireFileRaw(file);

                // Files share their suffix, so swapping the prefix finds the matching params file.
                // For example, "lanviza-last-screenshot.abc.1700" becomes
                // "lanviza-screenshot-params.abc.1700".
                String paramsFilePath = f.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
                String fullParamsFilePath = stateProvider.filesDirPath() + "/" + paramsFilePath;

                Map<String, String> jsonParams;

                // Loads the map that saveLastScreenshot wrote; if the file is missing or holds
                // something else, the exception is caught at the end of this loop body and the
                // file is skipped.
                jsonParams = (Map<String, String>) FileUtils.readObject(fullParamsFilePath);
                if (!jsonParams.containsKey("collector")) {
                    return;
                }

                // The collector only selects the RestClient; it is removed so that it is not sent
                // as a screenshot parameter.
                String collector = jsonParams.get("collector");
                jsonParams.remove("collector");

                RestClient restClient = stateProvider.getRestClientFactory().getRestClient(collector);

                // check viewnode file
                String viewNodeFileName = f.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
                String viewNodeFullPath = stateProvider.filesDirPath() + "/" + viewNodeFileName;

                // A missing or unreadable view node file is only logged, and the screenshot below
                // is still sent.
                try {
                    String viewNode = FileUtils.readEntireFile(new File(viewNodeFullPath));

                    // delete this file upon successfully sending request
                    restClient.addEvents(Config.BUILD, jsonParams.get("sessionToken"), viewNode, new RemoveFileUponSuccess(viewNodeFullPath));

                } catch (Exception e) {
                    log("Can't find a viewNode " + viewNodeFullPath, e);
                }

                jsonParams.put("seq", screenshotSeq);
                // The image and parameter files are removed only after a successful upload, so a
                // failed send is tried again at the next session start.
                restClient.addScreenshot(jsonParams, imageData, new RemoveFileUponSuccess(file.getAbsolutePath(), fullParamsFilePath));

            } catch (Exception e) {
                log("Could not send last screenshot data from " + f, e);
            }
        }
    }

    /**
     * The prefix matches only screenshot files, so parameter and view node files are reached
     * through renaming, not listing.
     */
    private String[] read() {
        String path = stateProvider.filesDirPath();
        Log.v(Config.TAG, "Absolute path: " + path);

        // Starts empty, so a null files path, like a folder that cannot be listed, gives nothing
        // to upload.
        String list[] = new String[0];

        if (path != null) {
            try {
                File dir = new File(path + "/");
                // File.list returns null when the directory cannot be listed; the return statement
                // turns that into an empty array.
                list = dir.list(new PrefixFilenameFilter("lanviza-last-screenshot"));

                if (list != null && list.length > 0) {
                    log("Found " + list.length + " screenshots");
                } else {
                    log("No previous screenshot found");
                }

            } catch (Exception e) {
                log("Can't send old screenshot", e);
            }
        }
        return list != null ? list : new String[0];
    }

    /**
     * Nothing is written for a null pair, an invalid session or disabled video.
     */
    void saveLastScreenshot(BitmapAndViewNode bitmapViewNodePair) {

        if (bitmapViewNodePair == null) {
            return;
        }

        if (!stateProvider.isValidSession()) {
            log("SaveLastScreenshot can't work, no valid session");
            return;
        }

        if (!stateProvider.getOptions().isVideoEnabled()) {
            log("SaveLastScreenshot can't work, video is disabled");
            return;
        }

        long timestamp = System.currentTimeMillis();

        Bitmap bitmap = bitmapViewNodePair.getBitmap();

        ViewNode viewNode = bitmapViewNodePair.getViewNode();

        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();

        byteArrayStream.reset();

        Options options = stateProvider.getOptions();

        int quality = options.getJpegQuality();

        // The cast truncates. For example, a width of 1080 with scaling 0.333 gives 359.64, which
        // becomes 359.
        int scaledWidth = (int) (bitmap.getWidth() * options.getVideoScaling());
        int scaledHeight = (int) (bitmap.getHeight() * options.getVideoScaling());

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayStream);

        byte[] data = byteArrayStream.toByteArray();

        // The name is "lanviza-last-screenshot.<token>.<timestamp>", which is the prefix that read
        // lists.
        FileUtils.writeEntireFileSafely(
                new File(stateProvider.filesDirPath() + "/lanviza-last-screenshot" + "." + stateProvider.session().getToken() + "." + timestamp),
                data);

        // screenshot params
        Map<String, String> jsonParams = new HashMap<>(8);
        jsonParams.put("sessionToken", stateProvider.session().getToken());
        jsonParams.put("timestamp", String.valueOf(System.currentTimeMillis()));

        String name = stateProvider.getCurrentActivityName() != null ? stateProvider.getCurrentActivityName() : "NONE";
        jsonParams.put(Strings.ACTIVITY_NAME, name);
        jsonParams.put("type", String.valueOf(UpdateScreenShotTask.IMAGE_TYPE_SCREENSHOT));
        // The endpoint is kept so that the next session uploads to the same collector the crashed
        // session used.
        jsonParams.put("collector", stateProvider.session().getRestClient().getEndpoint());

        // This file gets the same token and timestamp suffix, so the upload finds it by swapping
        // the prefix.
        FileUtils.writeEntireFileSafely(
                new File(stateProvider.filesDirPath() + "/lanviza-screenshot-params" + "." + stateProvider.session().getToken() + "." + timestamp),
                jsonParams);

        // the view node event needs a screenshot sequence number, so a fixed one is used for the cached screenshot
        if (viewNode != null) {
            // Failures here are ignored; the screenshot and parameters are already on disk and
            // upload without a view node.
            try {
                File nodeFile = new File(stateProvider.filesDirPath() + "/lanviza-last-viewnode" + "." + stateProvider.session().getToken() + "." + timestamp);

                Map<String, Object> map = new HashMap<>(2);
                map.put("seq", screenshotSeq);
                map.put("viewNode", viewNode);
                Event event = new Event(23, map);

                JSONArray eventsArray = new JSONArray();
                eventsArray.put(event.toJSONObject());

                JSONObject jsonObject = new JSONObject();
                // Stored as text of the form {"events":[...]}, which the upload reads back and
                // passes to addEvents unchanged.
                jsonObject.put("events", eventsArray);

                FileUtils.writeEntireFileSafely(nodeFile, jsonObject.toString());
            } catch (Throwable ignored) {
            }
        }
    }

    private static void log(String message) {
        Log.v(Config.TAG, message);
    }

    private static void log(String message, Throwable e) {
        Log.e(Config.TAG, message, e);
    }
}
