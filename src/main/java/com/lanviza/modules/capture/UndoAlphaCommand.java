/*
 * Saves a view's alpha at construction and restores it on execute, so build it before changing the
 * alpha.
 */
package com.lanviza.modules.capture;

import android.view.View;

public class UndoAlphaCommand implements UndoCommand {

    private final View view;
    private final float alpha;

    public UndoAlphaCommand(View view) {
        this.view = view;
        this.alpha = view.getAlpha();
    }

    @Override
    public void execute() {
        view.setAlpha(alpha);
    }
}
