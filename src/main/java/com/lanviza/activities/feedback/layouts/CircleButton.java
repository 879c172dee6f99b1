/*
 * Draws a color-swatch button as a filled circle with an optional green ring, and passes its color
 * to a ColorSelectCallback when pressed while its flag is set. The ring and the flag change
 * together in toggleSelect.
 */
package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;

public class CircleButton extends Button {

    /**
     * Stays null below Jelly Bean, so toggleSelect checks the version before touching it and the
     * flag never changes there.
     */
    private GradientDrawable gradientDrawable = null;

    private boolean isColorSelected = false;

    private final int color;

    private final ColorSelectCallback callback;

    private static final int STROKE_WIDTH = 8;

    public CircleButton(Context context, int color, boolean selected, ColorSelectCallback callback) {
        super(context);

        this.callback = callback;
        isColorSelected = selected;
        this.color = color;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            gradientDrawable = new GradientDrawable();

            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // A corner radius at least half the 500-pixel side rounds the rectangle into a circle.
            gradientDrawable.setCornerRadius(500);
            gradientDrawable.setColor(color);
            gradientDrawable.setSize(500, 500);
            gradientDrawable.setStroke(STROKE_WIDTH, Color.GREEN);

            setBackground(gradientDrawable);

            // Flips the flag just stored, so selected=true ends with the flag false and an 8-pixel
            // ring, and false ends with it true and no ring.
            toggleSelect();

        }

    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Reports only while the flag is set; releasing the press never calls back.
        if (pressed && isColorSelected) {
            callback.colorSelected(this, color);
        }
    }

    public void toggleSelect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            if (isColorSelected()) {
                isColorSelected = false;
                gradientDrawable.setStroke(STROKE_WIDTH, Color.GREEN);
            } else {
                isColorSelected = true;
                gradientDrawable.setStroke(0, Color.GREEN);
            }
        }
    }

    public boolean isColorSelected() {
        return isColorSelected;
    }

}
