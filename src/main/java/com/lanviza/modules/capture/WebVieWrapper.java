package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

/**
 * Draws a WebView's content on top of it. It takes the WebView's bounds and scroll, so the
 * visible part of the page lands where the WebView shows it.
 */
public class WebVieWrapper extends View {

    private WebView originalView;

    public WebVieWrapper(Context context) {
        super(context);
    }

    public void setOriginalView(WebView originalView) {
        this.originalView = originalView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (originalView != null) {
            originalView.draw(canvas);
        }
    }
}
