package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws the last frame a patched surface holder cached, in place of its surface view.
 */
public class SurfaceHolderWrapperView extends View {

    private BitmapSurfaceHolder surfaceHolder;

    public SurfaceHolderWrapperView(Context context) {
        super(context);
    }

    public void setSurfaceHolder(BitmapSurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (surfaceHolder != null) {
            surfaceHolder.drawCachedBitmapOntoCanvas(canvas);
        }
    }
}
