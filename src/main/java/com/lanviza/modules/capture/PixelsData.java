/*
 * Pairs a capture's pixel array with its width and height. The constructor stores the array
 * reference as passed and copies nothing.
 */
package com.lanviza.modules.capture;

/**
 * Raw pixels of a capture, one int per pixel.
 */
public class PixelsData {

    /**
     * Public and not final, so unlike the dimensions the array can be replaced after construction.
     */
    public int[] bitmapBuffer;
    private final int width;
    private final int height;

    public PixelsData(int[] bitmapBuffer, int width, int height) {
        this.bitmapBuffer = bitmapBuffer;
        this.width = width;
        this.height = height;
    }

    public int[] getBitmapBuffer() {
        return bitmapBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
