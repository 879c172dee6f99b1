/*
 * Sends multipart/form-data POST requests on a shared pool of daemon threads and reports each
 * outcome to a handler on the pool thread. post hands one task to the executor; the task opens the
 * connection, writeMultipart streams the text fields and then the file parts, each framed by
 * writePartHeader with the class-wide boundary, and readAll drains the response or error stream. A
 * 2xx status goes to onSuccess, any other status or any throwable goes to onFailure, and onFinish
 * runs from the finally block.
 */
package com.lanviza.library.http;

import android.util.Log;

import com.lanviza.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Posts RequestParams as multipart/form-data on HttpURLConnection, one background thread per
 * request, and reports the outcome to the handler on that thread.
 */
public class AsyncHttpClient {

    /**
     * Fixed once when the class loads, so every request in the process uses the same delimiter;
     * field values and file contents are written unescaped, so they must not contain it.
     */
    private static final String BOUNDARY = "----lanviza-" + Long.toHexString(System.currentTimeMillis());
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * A cached pool makes threads on demand and reuses idle ones, so concurrent posts run in
     * parallel with no fixed bound.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "lanviza-http");
            // Pending requests must not keep the app's process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("User-Agent", Config.HTTP_USER_AGENT);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    // Getting the output stream opens the connection, so the timeouts and headers
                    // must be set before this call.
                    OutputStream out = connection.getOutputStream();
                    writeMultipart(params, out);
                    out.close();

                    int status = connection.getResponseCode();
                    // getInputStream throws for statuses of 400 and above, so the error stream is
                    // read instead; it can be null when there is no body, which leaves content
                    // null.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String content = in != null ? new String(readAll(in), "UTF-8") : null;
                    connection.disconnect();

                    // A 500 answer, for example, reaches onFailure as an IOException reading "HTTP
                    // 500 from " plus the URL, together with whatever body was read.
                    if (status >= 200 && status < 300) {
                        handler.onSuccess(content);
                    } else {
                        handler.onFailure(new IOException("HTTP " + status + " from " + url), content);
                    }
                } catch (Throwable e) {
                    Log.d(Config.TAG, "Request to " + url + " failed", e);
                    handler.onFailure(e, null);
                } finally {
                    handler.onFinish();
                }
            }
        });
    }

    /**
     * Each file value is read to its end and closed here, so a RequestParams that holds streams
     * can be sent only once.
     */
    private static void writeMultipart(RequestParams params, OutputStream out) throws IOException {
        for (Map.Entry<String, String> field : params.fields.entrySet()) {
            writePartHeader(out, "form-data; name=\"" + field.getKey() + "\"", "text/plain; charset=UTF-8");
            out.write(String.valueOf(field.getValue()).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (Map.Entry<String, Object> file : params.files.entrySet()) {
            Object value = file.getValue();
            // A stream part takes the field key as its filename, so a stream under "screenshot" is
            // sent as filename "screenshot".
            String filename = value instanceof File ? ((File) value).getName() : file.getKey();
            writePartHeader(out, "form-data; name=\"" + file.getKey() + "\"; filename=\"" + filename + "\"", "application/octet-stream");
            // Any value that is not a File is cast to InputStream, because RequestParams stores
            // only those two kinds.
            InputStream in = value instanceof File ? new FileInputStream((File) value) : (InputStream) value;
            try {
                out.write(readAll(in));
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }

    private static void writePartHeader(OutputStream out, String disposition, String contentType) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: " + disposition + "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // read(chunk) returns -1 at the end of the stream and blocks rather than return 0 for a
        // non-empty buffer, so the loop stops only at the end.
        while ((read = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
