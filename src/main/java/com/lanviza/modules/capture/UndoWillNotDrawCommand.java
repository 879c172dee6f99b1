package com.lanviza.modules.capture;

import android.view.SurfaceView;

/**
 * Made only for a view that did not draw, right after it was switched to drawing: puts it back.
 */
public class UndoWillNotDrawCommand implements UndoCommand {

    private final SurfaceView view;

    public UndoWillNotDrawCommand(SurfaceView view) {
        this.view = view;
    }

    @Override
    public void execute() {
        view.setWillNotDraw(true);
    }
}
