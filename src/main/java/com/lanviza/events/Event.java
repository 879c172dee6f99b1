package com.lanviza.events;

import com.lanviza.utils.JSONUtils;
import com.lanviza.utils.ViewNode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event: its type (3 input, 16 meta, 23 view node, 26 user interaction, 28 text on
 * screen), the time it was made and its data.
 */
public class Event {

    private final int type;
    private final long timestamp;
    private final Map data;

    public Event(int type, Map data) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
        this.data = data;
    }

    /**
     * For example {"type":3,"time":1700000000000,"data":{"t":0,"x":10,"y":20}}. Lists and maps
     * inside the data become JSON arrays and objects, a ViewNode its JSON form.
     */
    public JSONObject toJSONObject() throws JSONException {
        Map<String, Object> values = new HashMap<String, Object>(data);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof ViewNode) {
                entry.setValue(((ViewNode) entry.getValue()).toJSONObject());
            }
        }

        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("time", timestamp);
        json.put("data", JSONUtils.toJSONObject(values));
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            return "Event type " + type + " at " + timestamp + ": " + data;
        }
    }
}
