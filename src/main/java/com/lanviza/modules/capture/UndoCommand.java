package com.lanviza.modules.capture;

/**
 * Puts back one change made to a view for drawing a screenshot.
 */
public interface UndoCommand {

    void execute();
}
