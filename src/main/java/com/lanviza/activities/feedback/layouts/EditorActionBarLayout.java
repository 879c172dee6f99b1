package com.lanviza.activities.feedback.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The editor's bar: a round button per brush colour, then undo, save and cancel. The text buttons
 * take the width their word needs and the colours share what is left, so that all of them show.
 */
public class EditorActionBarLayout extends LinearLayout {

    static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK};

    private static final int COLOR_BUTTON_SIZE = 96;

    private CircleButton chosenButton;

    public EditorActionBarLayout(Context context, final EditorActionBarCallback callback) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);

        ColorSelectCallback colorSelectCallback = new ColorSelectCallback() {
            @Override
            public void colorSelected(CircleButton button, int color) {
                // The chosen button cannot be chosen again until another colour is.
                chosenButton.toggleSelect();
                button.toggleSelect();
                chosenButton = button;
                callback.onColorSelected(color);
            }
        };

        for (int i = 0; i < COLORS.length; i++) {
            // CircleButton inverts the flag it is given: only the first colour starts chosen.
            CircleButton button = new CircleButton(context, COLORS[i], i == 0, colorSelectCallback);
            if (i == 0) {
                chosenButton = button;
            }
            addView(button, new LayoutParams(0, COLOR_BUTTON_SIZE, 1));
        }

        addView(textButton(context, "Undo", new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUndo();
            }
        }), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textButton(context, "Save", new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSave();
            }
        }), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textButton(context, "Cancel", new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onCancel();
            }
        }), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private static Button textButton(Context context, String text, OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
