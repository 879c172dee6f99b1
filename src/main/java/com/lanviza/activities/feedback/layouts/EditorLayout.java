/*
 * Lays out a screenshot editor: an action bar above a frame that stacks the screenshot image under
 * a DrawingPanel overlay. Action bar events go to the panel's brush color or to the
 * FeedbackButtonsInterface save and cancel handlers. The overlay is sized to match the image after
 * the image's first real layout. getEditedScreenshot renders the whole frame, so its result holds
 * the image with the drawing on top. The layout starts hidden until show is called.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanviza.Config;

public class EditorLayout extends LinearLayout {

    private final ImageView imageToEdit;
    private final EditorActionBarLayout actionBar;
    private DrawingPanel drawingPanel;

    private final FrameLayout content;

    public EditorLayout(Context context, Bitmap bitmap, final FeedbackButtonsInterface buttonsCallback) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        actionBar = new EditorActionBarLayout(context, new EditorActionBarCallback() {
            @Override
            public void onColorSelected(int color) {
                // Reads the field when the callback runs, so it relies on drawingPanel having been
                // assigned later in this constructor.
                drawingPanel.setBrushColor(color);
            }

            @Override
            public void onUndo() {
            }

            @Override
            public void onSave() {
                buttonsCallback.onSaveEditMode();
            }

            @Override
            public void onCancel() {
                buttonsCallback.onCancelEditMode();
            }
        });
        addView(actionBar);

        content = new FrameLayout(context);
        content.setContentDescription(DRAWING_BOARD_CONTENT_DESCRIPTION);
        imageToEdit = new ImageView(context);
        imageToEdit.setImageBitmap(bitmap);
        imageToEdit.setAdjustViewBounds(false);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        content.addView(imageToEdit, layoutParams);
        setBackgroundColor(Color.GRAY);
        // Starts GONE, so callers must call show to display the editor.
        hide();

        drawingPanel = new DrawingPanel(context);
        // Added after the image so it sits on top of it within the frame.
        content.addView(drawingPanel);

        // Wait until layout has been rendered
        imageToEdit.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            // Belongs to this one listener, so the canvas is sized only once; later layout
            // changes, such as a new screenshot from setScreenshot, do not resize it.
            boolean isFirstTime = true;

            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                final int width = v.getWidth();
                final int height = v.getHeight();

                // Skips passes where the image has no size yet; for an image laid out at 720x1280,
                // the canvas and the panel's params both become 720x1280.
                if (isFirstTime && (width > 0) && (height > 0)) {
                    isFirstTime = false;

                    drawingPanel.setDrawCanvasSize(width, height);

                    // Posted so the new params are applied after the current layout pass instead
                    // of during it.
                    drawingPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Config.TAG, "run: set new LayoutParams");
                            drawingPanel.getLayoutParams().width = width;
                            drawingPanel.getLayoutParams().height = height;
                            drawingPanel.requestLayout();
                        }
                    });
                }
            }
        });

        LayoutParams mainOrientationParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        mainOrientationParams.gravity = Gravity.CENTER;
        mainOrientationParams.setMargins(25, 25, 25, 25);

        addView(content, mainOrientationParams);

    }

    public void hide() {
        setVisibility(GONE);
    }

    public Bitmap getEditedScreenshot() {
        // Drops any earlier cache first so the capture shows the current drawing rather than a
        // stale render.
        content.destroyDrawingCache();
        content.buildDrawingCache();
        return Bitmap.createBitmap(content.getDrawingCache());
    }

    public static final String DRAWING_BOARD_CONTENT_DESCRIPTION = "drawing_board";

    public void show() {
        setVisibility(VISIBLE);
    }

    public void clean() {
        drawingPanel.cleanAll();
    }

    public void setScreenshot(Bitmap bitmap) {
        imageToEdit.setImageBitmap(bitmap);
    }

}
