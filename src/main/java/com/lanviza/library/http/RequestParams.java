package com.lanviza.library.http;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text fields and file fields of one request, sent by AsyncHttpClient as multipart/form-data.
 * A later put under the same key replaces the earlier value.
 */
public class RequestParams {

    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, Object> files = new LinkedHashMap<String, Object>();

    public RequestParams() {
    }

    public RequestParams(Map<String, String> fields) {
        this.fields.putAll(fields);
    }

    public void put(String key, String value) {
        fields.put(key, value);
    }

    public void put(String key, InputStream stream) {
        files.put(key, stream);
    }

    public void put(String key, File file) {
        files.put(key, file);
    }

    /**
     * Text fields as key=value joined by '&', file fields as key=FILE, for example
     * "seq=1&samples=FILE".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            result.append(result.length() > 0 ? "&" : "").append(field.getKey()).append('=').append(field.getValue());
        }
        for (String key : files.keySet()) {
            result.append(result.length() > 0 ? "&" : "").append(key).append("=FILE");
        }
        return result.toString();
    }
}
