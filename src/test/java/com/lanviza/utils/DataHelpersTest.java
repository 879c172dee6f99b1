/*
 * Checks the string, JSON and registry helpers on literal inputs. It covers joining, URL decoding
 * and encoding, hex output and email checks, and turning maps, bundles, lists and sets into
 * org.json values. It also covers BagOfHolding's ids and its counts under concurrent puts, and the
 * put rules of the library's own JSONObject.
 */
package com.lanviza.utils;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * StringUtils, JSONUtils, BagOfHolding and library/json's JSONObject.
 */
@RunWith(RobolectricTestRunner.class)
public class DataHelpersTest {

    @Test
    public void stringUtils() {
        // A null element is joined as the text null, the default separator is a comma, and an
        // empty array gives the empty string.
        assertEquals("a,null,b", StringUtils.implode(new String[]{"a", null, "b"}));
        // A null separator joins with nothing.
        assertEquals("ab", StringUtils.implode(new String[]{"a", "b"}, null));
        assertEquals("", StringUtils.implode(new String[0]));
        // Both the \x2F escape and + are decoded, to / and a space. A malformed percent sequence
        // comes back unchanged.
        assertEquals("a/b c", StringUtils.decodeUrl("a\\x2Fb+c"));
        assertEquals("%zz", StringUtils.decodeUrl("%zz"));
        // Each byte gives two lowercase hex digits, so -1 becomes ff.
        assertEquals("0aff", StringUtils.toHexString(new byte[]{10, -1}));
        assertEquals("ab:01", StringUtils.toColonSeparatedHexString(new byte[]{(byte) 0xAB, 1}));
        assertEquals("1,2", StringUtils.toString(Arrays.asList(1, 2)));
        assertEquals("a+b%26", StringUtils.urlEncode("a b&"));
        assertTrue(StringUtils.isValidEmail("qa@example.com"));
        assertFalse(StringUtils.isValidEmail("qa@"));
        assertFalse(StringUtils.isValidEmail(""));
    }

    @Test
    public void jsonUtilsConvertNestedValuesAndDropNulls() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("s", "x");
        Map<String, Object> inner = new HashMap<String, Object>();
        inner.put("n", 1);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("list", Arrays.asList(1, "two"));
        map.put("map", inner);
        map.put("bundle", bundle);
        map.put("gone", null);
        JSONObject json = JSONUtils.toJSONObject(map);
        assertEquals("two", json.getJSONArray("list").get(1));
        assertEquals(1, json.getJSONObject("map").getInt("n"));
        assertEquals("x", json.getJSONObject("bundle").getString("s"));
        // A null map value is left out instead of being written as JSON null.
        assertFalse(json.has("gone"));
        assertEquals(2, JSONUtils.toJSONArray(new HashSet<Object>(Arrays.asList("a", "b"))).length());
        // Null inputs give null, not an empty array or object.
        assertNull(JSONUtils.toJSONArray((Set) null));
        assertNull(JSONUtils.toJSONObject((Bundle) null));
    }

    @Test
    public void bagOfHoldingAndSafeJsonPuts() throws Exception {
        BagOfHolding bag = BagOfHolding.getInstance();
        Map<String, Object> bundle = new HashMap<String, Object>();
        // Ids come in sequence: the next put, even of null, gets id + 1.
        int id = bag.putBundle(bundle);
        assertEquals(id + 1, bag.putBundle(null));
        assertSame(bundle, bag.getBundle(id));
        // A deleted id reads null, and so does an id that was never given out.
        bag.deleteBundle(id);
        assertNull(bag.getBundle(id));
        assertNull(bag.getBundle(id + 2));
        // Bundles put at once from several threads are all kept.
        int before = bag.size();
        // Four threads put 10000 bundles each, and the size must grow by exactly 40000, so no put
        // may be lost when they race.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 10000; j++) {
                    bag.putBundle(null);
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(before + 40000, bag.size());

        com.lanviza.library.json.JSONObject json = new com.lanviza.library.json.JSONObject();
        assertSame(json, json.put("a", 1));
        // put returns the object itself on success and null when it refuses. A NaN value and a
        // null key are both refused, and the object stays {"a":1}.
        assertNull(json.put("nan", Double.NaN));
        assertNull(json.put(null, "v"));
        assertEquals("{\"a\":1}", json.toString());
    }
}
