/*
 * Wraps a SurfaceHolder so that drawing lands in an offscreen ARGB_8888 bitmap, which is copied
 * onto the delegate's real canvas when posted. Every other SurfaceHolder method forwards to the
 * delegate unchanged. The last bitmap stays available so drawCachedBitmapOntoCanvas can redraw
 * that frame elsewhere. Callers must pair each lock with unlockCanvasAndPost on the canvas that
 * lock returned, because a single set of fields holds the locked and cache canvases and each lock
 * overwrites them.
 */
package com.lanviza.modules.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Decorator for any SurfaceHolder implementation.
 * Drawing goes into an offscreen bitmap whose content is copied onto the real canvas when it is unlocked and posted.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {

    private static int index = 0;

    private SurfaceHolder delegate;

    /**
     * The delegate's real canvas from the most recent lock; it is posted when the cache canvas
     * comes back to unlockCanvasAndPost.
     */
    private Canvas lockedCanvas = null;
    private Canvas cacheCanvas = null;
    /**
     * Sized to the locked canvas and replaced on every successful lock; it is kept after posting.
     */
    private Bitmap cacheBitmap = null;

    public BitmapSurfaceHolder(SurfaceHolder delegate) {
        this.delegate = delegate;
    }

    public void addCallback(Callback callback) {
        this.delegate.addCallback(callback);
    }

    public void removeCallback(Callback callback) {
        this.delegate.removeCallback(callback);
    }

    public boolean isCreating() {
        return this.delegate.isCreating();
    }

    @Deprecated
    public void setType(int type) {
        this.delegate.setType(type);
    }

    public void setFixedSize(int width, int height) {
        this.delegate.setFixedSize(width, height);
    }

    public void setSizeFromLayout() {
        this.delegate.setSizeFromLayout();
    }

    public void setFormat(int format) {
        this.delegate.setFormat(format);
    }

    public void setKeepScreenOn(boolean screenOn) {
        this.delegate.setKeepScreenOn(screenOn);
    }

    /**
     * Returns null when the delegate has no canvas. Otherwise it returns an offscreen canvas the
     * size of the real one: a 1080x1920 canvas gives a 1080x1920 bitmap of 8,294,400 bytes at 4
     * bytes per pixel.
     */
    public Canvas lockCanvas() {

        this.lockedCanvas = this.delegate.lockCanvas();
        if (this.lockedCanvas == null) {
            return null;
        }

        try {

            this.cacheBitmap = Bitmap.createBitmap(this.lockedCanvas.getWidth(), this.lockedCanvas.getHeight(),
                    Bitmap.Config.ARGB_8888);

            this.cacheCanvas = new Canvas(this.cacheBitmap);
            return cacheCanvas;

        } catch (Exception ex) {
            // If the allocation fails, the real canvas is handed out, so drawing goes straight to
            // the surface and is not cached.
            return this.lockedCanvas;
        } catch (OutOfMemoryError oom) {
            return this.lockedCanvas;
        }

    }

    /**
     * Works like lockCanvas() but locks only the dirty region on the delegate, while the cache
     * bitmap still covers the full canvas size.
     */
    public Canvas lockCanvas(Rect dirty) {

        this.lockedCanvas = this.delegate.lockCanvas(dirty);
        try {

            this.cacheBitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(),
                    Bitmap.Config.ARGB_8888);
            this.cacheCanvas = new Canvas(this.cacheBitmap);
            return this.cacheCanvas;

        } catch (Exception ex) {
            return this.lockedCanvas;
        } catch (OutOfMemoryError oom) {
            return this.lockedCanvas;
        }
    }

    /**
     * An identity check tells which canvas the caller got from the lock. The cache canvas is
     * copied unscaled at the origin onto the locked canvas before the real one is posted; any
     * other canvas, such as the fallback, goes to the delegate directly.
     */
    public void unlockCanvasAndPost(Canvas canvas) {

        if (canvas == this.cacheCanvas) {
            lockedCanvas.drawBitmap(this.cacheBitmap, new Matrix(), new Paint());
            this.delegate.unlockCanvasAndPost(this.lockedCanvas);
        } else {
            this.delegate.unlockCanvasAndPost(canvas);
        }
    }

    public Rect getSurfaceFrame() {
        return this.delegate.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return this.delegate.getSurface();
    }

    /**
     * Draws the last cached frame unscaled at the origin, and does nothing before the first
     * successful lock.
     */
    public void drawCachedBitmapOntoCanvas(Canvas canvas) {
        if (this.cacheBitmap != null) {
            canvas.drawBitmap(this.cacheBitmap, new Matrix(), new Paint());
        }
    }
}
