package com.lanviza.modules.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;

/**
 * Draws the current content of a TextureView, which a software canvas does not get from the view
 * itself.
 */
public class TextureViewWrapper extends View {

    private TextureView textureView;

    public TextureViewWrapper(Context context) {
        super(context);
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap content = textureView != null ? textureView.getBitmap() : null;
        if (content != null) {
            canvas.drawBitmap(content, 0, 0, null);
        }
    }
}
