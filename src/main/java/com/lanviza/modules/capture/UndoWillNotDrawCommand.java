package com.lanviza.modules.capture;

import android.view.SurfaceView;

public class UndoWillNotDrawCommand implements UndoCommand {

    private final SurfaceView view;
    private final boolean willNotDraw;

    public UndoWillNotDrawCommand(SurfaceView view) {
        this.view = view;
        this.willNotDraw = view.willNotDraw();
    }

    @Override
    public void execute() {
        view.setWillNotDraw(willNotDraw);
    }
}
