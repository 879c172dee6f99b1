/*
 * Keeps a set of view ids marked as hidden and answers whether a view, or any of its ancestors,
 * carries one of them. Views without an id get a generated one when hidden so they can be tracked.
 * Matching is by id, so every view that shares a hidden id also counts as hidden.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.Config;
import com.lanviza.utils.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class HiddenViews {
    private Set<Integer> ids = new HashSet<Integer>();

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public boolean isHidden(View view) {
        return ids.contains(view.getId());
    }

    /**
     * Walks up the parent chain and checks ids only on parents that are Views. For example, a
     * button whose parent layout has hidden id 5 returns true at that first parent. The visited
     * set ends the walk if a parent repeats.
     */
    public boolean isHiddenInLayout(View view) {

        if (ids.contains(view.getId())) {
            return true;
        }

        Set<Object> visitedViews = new HashSet<Object>(16);

        ViewParent parent = view.getParent();
        while (parent != null) {
            visitedViews.add(parent);

            if (parent instanceof View && ids.contains(((View) parent).getId())) {
                return true;
            }

            parent = parent.getParent();
            if (visitedViews.contains(parent)) {
                break;
            }
        }

        return false;
    }

    public void hide(View view) {
        if (view == null) {
            Log.d(Config.TAG, "View is null. Cannot hide null views.");
        } else {
            if (view.getId() == View.NO_ID) {
                // Gives the view itself a new id, so the caller's view is changed.
                view.setId(ViewUtils.generateViewId());
            }
            hide((Integer) view.getId());
        }
    }

    public void hide(Integer viewId) {
        ids.add(viewId);
    }

    /**
     * Returns the live set rather than a copy, so changes made by the caller affect later checks.
     */
    public Set<Integer> getIds() {
        return ids;
    }
}
