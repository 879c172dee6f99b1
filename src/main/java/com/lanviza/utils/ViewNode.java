/*
 * Holds one recorded view's properties and child nodes, and turns a whole subtree into JSON.
 * Callers fill a node through its setters and link children with addChild. Nothing here computes
 * positions, so x and y are whatever the caller set. fitsInside tests the stored bounds against a
 * rectangle, and toJSONObject recurses through the children in the order they were added.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One view of a recorded view tree, in screen coordinates, with its children.
 */
public class ViewNode {

    private String name;
    /**
     * Defaults to VISIBLE, so a node whose visibility is never set counts as visible in isVisible.
     */
    private int visibility = View.VISIBLE;
    private int x;
    private int y;
    private int width;
    private int height;
    private String contentDescription;
    private int id;
    /**
     * Defaults to fully opaque when the caller never sets it.
     */
    private float alpha = 1.0f;
    private boolean isFocusable;
    private boolean isEnabled;
    private String text;
    /**
     * Kept in insertion order, which is the order of the JSON children array.
     */
    private final List<ViewNode> children = new ArrayList<ViewNode>();

    public void setName(String name) {
        this.name = name;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setIsFocusable(boolean isFocusable) {
        this.isFocusable = isFocusable;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addChild(ViewNode child) {
        children.add(child);
    }

    public boolean isVisible() {
        return visibility == View.VISIBLE;
    }

    /**
     * True when the whole node lies within the rectangle, edges included.
     */
    public boolean fitsInside(Rect rect) {
        // Rect.contains with four ints is false for an empty rect and otherwise needs left<=x,
        // top<=y, right>=x+width and bottom>=y+height. A node at (10,20) of size 30x40 ends at
        // (40,60): it fits in Rect(0,0,40,60) but not in Rect(0,0,39,60).
        return rect.contains(x, y, x + width, y + height);
    }

    /**
     * Text is left out for views that have none, children for leaves.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null name, contentDescription or
        // text leaves no key at all.
        json.put("name", name);
        json.put("visibility", visibility);
        json.put("x", x);
        json.put("y", y);
        json.put("width", width);
        json.put("height", height);
        json.put("contentDescription", contentDescription);
        json.put("id", id);
        json.put("alpha", alpha);
        json.put("focusable", isFocusable);
        json.put("enabled", isEnabled);
        json.put("text", text);
        if (!children.isEmpty()) {
            JSONArray array = new JSONArray();
            // Each child's subtree is built completely before it is appended, so the recursion
            // goes as deep as the tree.
            for (ViewNode child : children) {
                array.put(child.toJSONObject());
            }
            json.put("children", array);
        }
        return json;
    }
}
