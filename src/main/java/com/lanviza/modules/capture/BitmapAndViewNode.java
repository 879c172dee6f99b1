package com.lanviza.modules.capture;

import android.graphics.Bitmap;

import com.lanviza.utils.ViewNode;

/**
 * A screen and its view tree, which may be null when the tree is not recorded.
 */
public class BitmapAndViewNode {

    private final Bitmap bitmap;
    private final ViewNode viewNode;

    public BitmapAndViewNode(Bitmap bitmap, ViewNode viewNode) {
        this.bitmap = bitmap;
        this.viewNode = viewNode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewNode getViewNode() {
        return viewNode;
    }
}
