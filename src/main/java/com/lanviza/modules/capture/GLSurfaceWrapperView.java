/*
 * A GLSurfaceView whose onDraw copies the current frame of another GLSurfaceView onto the canvas
 * it is given. It queues a pixel read on the wrapped view's GL thread, then blocks the drawing
 * thread on a mutex until the queued task reports a bitmap or an error. This way the canvas holds
 * the GL content before onDraw returns. The wrapped view must be supplied through the two-argument
 * constructor or setGlSurfaceView before onDraw runs.
 */
package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.utils.BitmapUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceWrapperView extends GLSurfaceView {

    private final Object mutex = new Object();
    // Set by either callback, so a callback that comes before the wait still ends it.
    private boolean glFrameDone;

    private GLSurfaceView glSurfaceView;

    public GLSurfaceWrapperView(Context context) {
        super(context);
    }

    public GLSurfaceWrapperView(Context context, GLSurfaceView glSurfaceView) {
        super(context);
        this.glSurfaceView = glSurfaceView;
    }

    public void setGlSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        // A view with zero width or height has nothing to read, so no task is queued and no wait
        // happens.
        if (glSurfaceView.getWidth() > 0 && this.glSurfaceView.getHeight() > 0) {
            // Reset before queuing so that the wait below ends on this frame's callback and not on
            // a flag left over from an earlier frame.
            glFrameDone = false;
            // read the pixels of the wrapped GL surface using GLES and draw them here
            drawGLSurfaceViewOnTheCanvas(glSurfaceView, new GetBitmapFromGlSurfaceViewCallback() {
                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // Runs on the GL thread and draws onto the canvas while onDraw's thread is
                    // parked in the wait loop below.
                    canvas.drawBitmap(bitmap, new Matrix(), new Paint());
                    synchronized (mutex) {
                        glFrameDone = true;
                        mutex.notify();
                    }
                }

                @Override
                public void onError(String message) {
                    Log.d(Config.TAG, message);
                    // Errors must also release the waiter, otherwise onDraw would never leave the
                    // loop.
                    synchronized (mutex) {
                        glFrameDone = true;
                        mutex.notify();
                    }
                }
            });

            synchronized (mutex) {
                try {
                    // The flag decides when to stop, not the notify itself, so spurious wakeups
                    // and a notify sent before the wait began are both handled.
                    while (!glFrameDone) {
                        mutex.wait();
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * The task reads the wrapped view's full width and height from the origin, using the GL of the
     * EGL context current on that view's GL thread. Failures while queuing are reported through
     * onError, so the waiting onDraw is still released.
     */
    private void drawGLSurfaceViewOnTheCanvas(final GLSurfaceView glSurfaceView, final GetBitmapFromGlSurfaceViewCallback callback) {
        try {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    EGL10 egl = (EGL10) EGLContext.getEGL();
                    GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                    Bitmap createdBitmap = BitmapUtils.createBitmapFromGLSurface(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl);
                    if (createdBitmap == null) {
                        callback.onError("createBitmapFromGLSurface returned null");
                    } else {
                        // do the drawing inside onDraw(final Canvas canvas)
                        callback.onBitmapReady(createdBitmap);
                    }
                }
            });
        } catch (Exception ex) {
            callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + ex.getMessage());
        } catch (OutOfMemoryError oom) {
            callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + oom.getMessage());
        }
    }

    /**
     * onDraw treats either method as the end of the frame: both set the flag and notify the mutex.
     */
    public interface GetBitmapFromGlSurfaceViewCallback {
        void onBitmapReady(Bitmap bitmap);
        void onError(String message);
    }
}
