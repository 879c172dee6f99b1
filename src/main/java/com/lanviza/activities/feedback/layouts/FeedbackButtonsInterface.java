package com.lanviza.activities.feedback.layouts;

/**
 * Told when the user leaves the screenshot editor.
 */
public interface FeedbackButtonsInterface {

    void onSaveEditMode();

    void onCancelEditMode();
}
