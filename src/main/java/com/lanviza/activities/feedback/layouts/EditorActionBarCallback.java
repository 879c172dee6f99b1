/*
 * The editor bar's actions: brush colour, undo, save and cancel.
 */
package com.lanviza.activities.feedback.layouts;

public interface EditorActionBarCallback {

    void onColorSelected(int color);

    void onUndo();

    void onSave();

    void onCancel();
}
