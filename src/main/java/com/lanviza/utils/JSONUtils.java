/*
 * Converts sets, lists, maps and Android Bundles into org.json values. The map and Bundle
 * converters recurse into values that are lists, maps or Bundles. Other values, including the
 * elements of lists and sets, are put as they are.
 */
package com.lanviza.utils;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	static public JSONArray toJSONArray(Set set) {

		// A null set yields null rather than an empty array.
		if (set == null) {
			return null;
		}

		JSONArray arr = new JSONArray();

		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			arr.put(obj);
		}
		return arr;
	}

	static public JSONArray toJSONArray(List list) {
		JSONArray arr = new JSONArray();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			arr.put(obj);
		}
		return arr;
	}

	static public JSONObject toJSONObject(Map<String, Object> map) throws JSONException {
		JSONObject json = new JSONObject();
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object obj = map.get(key);
			if (obj instanceof List) {
				obj = toJSONArray((List) obj);
			} else if (obj instanceof Map) {
				obj = toJSONObject((Map<String, Object>) obj);
			} else if (obj instanceof Bundle) {
				obj = toJSONObject((Bundle) obj);
			}

			// org.json removes the key when obj is null, so null map entries are left out of the
			// result. A Set value is put unconverted.
			json.put(key, obj);
		}

		return json;
	}

	static public JSONObject toJSONObject(Bundle bundle) throws JSONException {

		if (bundle == null) {
			return null;
		}

		JSONObject json = new JSONObject();

		Iterator<String> it = bundle.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Object obj = bundle.get(key);

			if (obj instanceof List) {
				obj = toJSONArray((List) obj);
			} else if (obj instanceof Map) {
				obj = toJSONObject((Map<String, Object>) obj);
			} else if (obj instanceof Bundle) {
				obj = toJSONObject((Bundle) obj);
			}

			json.put(key, obj);
		}
		return json;
	}
}
