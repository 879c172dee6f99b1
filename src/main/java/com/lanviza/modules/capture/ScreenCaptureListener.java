package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.utils.ViewNode;

import java.util.List;
import java.util.Set;

public interface ScreenCaptureListener {

    /**
     * A drawn screen, with its view tree, text and ad views when they were recorded. All
     * arguments are null when nothing could be captured.
     */
    void onNewScreenshot(Bitmap screenshot, ViewNode viewNode, Set<String> textOnScreen, List<AdView> adViews);

    /**
     * Pixels read from a GL surface, bottom row first, and how long the capture took in ms.
     */
    void onNewScreenshot(PixelsData screenshot, long duration);

    /**
     * A frame from another source and how long the capture took in ms.
     */
    void onNewScreenshot(Bitmap screenshot, long duration);

    /**
     * Gives the holder to use in place of a surface view's own, so its frames can be captured.
     */
    SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder);
}
