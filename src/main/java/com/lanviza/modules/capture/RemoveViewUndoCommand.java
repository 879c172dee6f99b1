package com.lanviza.modules.capture;

import android.view.View;
import android.view.ViewGroup;

/**
 * Takes a view that was added for drawing out of its parent again.
 */
public class RemoveViewUndoCommand implements UndoCommand {

    private final View view;

    public RemoveViewUndoCommand(View view) {
        this.view = view;
    }

    @Override
    public void execute() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
