/*
 * Saves a TextView's whole ColorStateList at construction and restores it on execute, so per-state
 * colors come back too; build it before recoloring.
 */
package com.lanviza.modules.capture;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class UndoTextColorCommand implements UndoCommand {

    private final TextView view;
    private final ColorStateList textColors;

    public UndoTextColorCommand(TextView view) {
        this.view = view;
        this.textColors = view.getTextColors();
    }

    @Override
    public void execute() {
        view.setTextColor(textColors);
    }
}
