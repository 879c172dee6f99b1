/*
 * Reports which round colour button was tapped, and its colour.
 */
package com.lanviza.activities.feedback.layouts;

public interface ColorSelectCallback {

    void colorSelected(CircleButton button, int color);
}
