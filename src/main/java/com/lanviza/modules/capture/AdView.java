package com.lanviza.modules.capture;

import android.graphics.Rect;
import android.view.View;

/**
 * An ad shown on screen: the ad network's class, the view and its rectangle on screen.
 */
public class AdView {

    private final String adNetwork;
    private final View view;
    private final Rect rect;

    public AdView(String adNetwork, View view, Rect rect) {
        this.adNetwork = adNetwork;
        this.view = view;
        this.rect = rect;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public View getView() {
        return view;
    }

    public Rect getRect() {
        return rect;
    }
}
