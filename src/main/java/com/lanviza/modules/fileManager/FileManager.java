/*
 * Uploads files attached during a session to the server, one request per file, and reports each
 * successful upload as an event on the app's event queue. Lifecycle callbacks drive it: attachFile
 * checks a file and builds an UploadTask, which goes to the executor at once if the session
 * already has a token, or waits in tasks until onSessionStarted drains them. A failed session
 * start switches to offline mode and drops the waiting tasks, and stopping the session calls clear
 * on the executor. fileNames records every name handed out in the session, both to keep names
 * unique and to cap their count.
 */
package com.lanviza.modules.fileManager;

import android.content.Context;
import android.util.Log;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.BoundedExecutor;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class FileManager extends LifecycleCallbacks {

  private final AppStateProvider stateProvider;
  private final BoundedExecutor executor;
  /**
   * Uploads created before the session has a token; uploadFiles drains them and setOfflineMode
   * discards them.
   */
  private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
  /**
   * Set by setOfflineMode and never reset in this class; while it is true, attachFile refuses
   * every file.
   */
  private boolean isOffline;
  /**
   * Every name returned by getName in this session; its size is the count checked against
   * MAX_FILE_COUNT.
   */
  private final HashSet<String> fileNames;

  /**
   * Uploads one file with the session token and, on an "ok" reply, queues an Event carrying the
   * file's name, the returned url and the size.
   */
  private static class UploadTask implements Runnable {

    private final File file;
    private final String name;
    private final AppStateProvider stateProvider;
    private int failures;

    UploadTask(String name, File file, AppStateProvider stateProvider) {
      this.name = name;
      this.file = file;
      this.stateProvider = stateProvider;
      this.failures = 0;
    }

    @Override
    public void run() {
      try
      {
          // The client and token are read when the task runs, not when it is built, so a task
          // queued before the token existed picks the token up here.
          RestClient restClient = stateProvider.session().getRestClient();
          Log.v("LanviZa", "Uploading file " + Strings.clean(file.getAbsolutePath())
                  + " with name " + name);
          RequestParams params = new RequestParams();
          params.put("file", file);
          params.put("name", name);
          params.put("sessionToken", stateProvider.session().getToken());
          // The handler's callbacks arrive asynchronously; the latch keeps run from returning
          // until onFinish, so the task occupies the executor for the whole request.
          final CountDownLatch latch = new CountDownLatch(1);
          restClient.attachFile(params, new AsyncHttpResponseHandler() {

              @Override
              public void onSuccess(String content) {
                  try {
                      // A reply missing status, message or url makes getString throw, which lands
                      // in the catch below and counts as a failure; a status other than "fail" or
                      // "ok" is ignored.
                      JSONObject json = new JSONObject(content);
                      String status = json.getString("status");
                      if (status != null && status.equals("fail")) {
                          String message = json.getString("message");
                          Log.v("LanviZa", "Failed to upload file " + Strings.clean(name) + " because " + Strings.clean(message));
                          countFailure();
                      }

                      if (status != null && status.equals("ok")) {
                          String url = json.getString("url");
                          Log.v("LanviZa", "File uploaded successfully " + Strings.clean(name));
                          HashMap data = new HashMap(4);
                          data.put("type", 23);
                          data.put("name", name);
                          data.put("url", url);
                          // The size is the byte length read at this moment, after the upload, and
                          // is sent as a string.
                          data.put("size", String.valueOf(file.length()));
                          Event event = new Event(16, data);
                          stateProvider.getEventQueue().add(event);
                      }

                  } catch (Exception e) {
                      Log.e("LanviZa",
                              "Failed to upload meta event with url for file " + Strings.clean(name),
                              e);
                      countFailure();
                  }
              }

              @Override
              public void onFailure(Throwable error, String content) {
                  Log.e("LanviZa", "Failed to upload file " + Strings.clean(name), error);
                  countFailure();
              }

              @Override
              public void onFinish() {
                  latch.countDown();
              }
          });
          latch.await();
      } catch(Exception e) {
          Log.e("LanviZa", "Failed to upload file " + Strings.clean(name), e);
          countFailure();
      }

    }

    private void countFailure() {
        failures++;
    }
  }

  public FileManager(AppStateProvider stateProvider) {
    this.stateProvider = stateProvider;
    this.isOffline = false;
    this.executor = new BoundedExecutor(1);
    this.fileNames = new HashSet<String>();
  }

  @Override
  public void onSessionStarted(Context context, JSONObject settings) {
    uploadFiles();
  }

  @Override
  public void onStartSessionFailure() {
    setOfflineMode();
  }

  @Override
  public void onAttachFile(File file) {
    attachFile(file);
  }

  @Override
  public void onStopSession() {
    quit();
  }

  private static final int MAX_FILE_COUNT = 5;
  /**
   * Rejects a null file, offline mode, a missing file, an oversized file and a file past the
   * per-session limit, in that order, logging the reason; a rejected file is given no name.
   */
  private void attachFile(File file) {
    if (file == null) {
      return;
    }
    if (isOffline) {
      Log.v("LanviZa", "Operating in offline mode. " + Strings.clean(file.getName())
          + " will not be uploaded");
      return;
    }
    if (!file.exists()) {
      Log.v("LanviZa", "Will not upload file " + Strings.clean(file.getName())
          + ": file does not exist.");
      return;
    }
    // The limit is 15 MiB: 15 * 1048576 = 15728640 bytes passes, and one byte more fails.
    double sizeInMegabytes = file.length() / (1024.0 * 1024.0);
    if (sizeInMegabytes > 15.0) {
      Log.v("LanviZa", "Will not upload file " + Strings.clean(file.getName())
          + ": file exceeds maximum size of 15MB");
      return;
    }
    if (fileNames.size() == MAX_FILE_COUNT) {
      Log.v("LanviZa", "Will not upload file " + Strings.clean(file.getName())
          + ": There is a maximum of " + MAX_FILE_COUNT + " files that can be uploaded per session.");
      return;
    }
    // The name is reserved here, before the upload runs, so a file whose upload later fails still
    // uses up one of the MAX_FILE_COUNT slots.
    String name = getName(file);
    UploadTask task = new UploadTask(name, file, stateProvider);
    // With no token yet, the task waits in tasks until onSessionStarted.
    if (stateProvider.session().getToken() == null) {
      tasks.add(task);
    } else {
      executor.execute(task);
    }
  }

  /**
   * Hands the queued tasks to the executor in the order they were attached, then empties the queue
   * so that a later session start does not submit them again.
   */
  private void uploadFiles() {
    for (Runnable task : tasks) {
      executor.execute(task);
    }
    tasks.clear();
  }

  private void setOfflineMode() {
    isOffline = true;
    tasks.clear();
  }

  private void quit() {
    executor.clear();
  }

  /**
   * Returns the cleaned name or, if it is already used, the first free base-i.extension variant: a
   * second "log.txt" becomes "log-0.txt" and a third becomes "log-1.txt". The chosen name is
   * recorded.
   */
  private String getName(File file) {
    String name = cleanFilename(file.getName());
    if (fileNames.contains(name)) {
      String baseName = filename(name);
      String extension = extension(name);
      for (int i = 0; i < 100000; ++i) {
        name = String.format(Locale.US, "%s-%d%s", baseName, i, extension);
        if (!fileNames.contains(name)) {
          break;
        }
      }
    }
    fileNames.add(name);
    return name;
  }

  /**
   * Removes the characters \ / : * ? " < > | from the part before the extension only, so
   * "a:b?.txt" becomes "ab.txt".
   */
  private static String cleanFilename(String name) {
    String baseName = filename(name);
    String extension = extension(name);
    baseName = baseName.replaceAll("[\\\\/:*?\"<>|]", "");
    return String.format(Locale.US, "%s%s", baseName, extension);
  }

  /**
   * Returns the text before the last dot, e.g. "a.b.txt" gives "a.b".
   * A name without a dot is returned whole.
   */
  private static String filename(String name) {
    // A dot before the last path separator, as in "dir.v2/readme", is not an extension, so the
    // whole name comes back; a leading dot, as in ".profile", gives an empty base.
    int lastSeparatorIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    int lastDotIndex = name.lastIndexOf('.');
    if (lastDotIndex <= lastSeparatorIndex) {
      return name;
    }
    return name.substring(0, lastDotIndex);
  }

  /**
   * Mirrors filename by returning the last dot and what follows it, e.g. "a.b.txt" gives ".txt",
   * so filename(n) + extension(n) always rebuilds n.
   */
  private static String extension(String name) {
    int lastSeparatorIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    int lastDotIndex = name.lastIndexOf('.');
    if (lastDotIndex <= lastSeparatorIndex) {
      return "";
    }
    return name.substring(lastDotIndex, name.length());
  }

}
