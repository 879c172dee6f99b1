/*
 * Collects finger strokes. ACTION_DOWN starts a path, ACTION_MOVE extends it, and ACTION_UP paints
 * the finished path onto the backing bitmap and clears it. onDraw paints the bitmap first and the
 * stroke in progress on top. Until setDrawCanvasSize has run there is no bitmap, so strokes
 * finished before then are dropped.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent layer the user draws strokes on with a finger. Finished strokes are kept in a
 * bitmap of the canvas size, the stroke in progress as a path.
 */
public class DrawingPanel extends View {

    private static final float STROKE_WIDTH = 12;

    private final Paint paint = new Paint();
    private final Path path = new Path();
    private Bitmap strokes;
    private Canvas strokesCanvas;

    public DrawingPanel(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
        // Starts with the first bar colour, which matches the button the bar marks as chosen at
        // first.
        paint.setColor(EditorActionBarLayout.COLORS[0]);
    }

    public void setBrushColor(int color) {
        paint.setColor(color);
    }

    public void setDrawCanvasSize(int width, int height) {
        // Replaces any earlier bitmap, so strokes kept before a resize are lost.
        strokes = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        strokesCanvas = new Canvas(strokes);
    }

    public void cleanAll() {
        path.reset();
        if (strokes != null) {
            // Clears the kept strokes but keeps the bitmap and its size.
            strokes.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (strokesCanvas != null) {
                    // The whole stroke is kept in the colour the paint has at finger-up, even if
                    // the colour changed mid-stroke.
                    strokesCanvas.drawPath(path, paint);
                }
                path.reset();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes != null) {
            canvas.drawBitmap(strokes, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }
}
