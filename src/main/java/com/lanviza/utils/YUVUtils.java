/*
 * Converts a YUV420 semi-planar frame, whose chroma plane holds interleaved V then U samples, into
 * packed opaque ARGB pixels using integer arithmetic only.
 */
package com.lanviza.utils;

public class YUVUtils {

    /**
     * yuv must hold width*height luma bytes followed by the chroma plane; rgb receives
     * width*height pixels in row order.
     */
    public static void decodeYUV420SP(int[] rgb, byte[] yuv, int width, int height) {
        final int frameSize = width * height;
        int yp = 0;
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two luma rows: for width 4, rows 0 and 1 both read chroma
            // from frameSize, and rows 2 and 3 from frameSize + 4.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & yuv[yp]) - 16;
                if (y < 0) y = 0;
                // A V,U pair is read on each even column and reused on the odd column after it.
                if ((i & 1) == 0) {
                    v = (0xff & yuv[uvp++]) - 128;
                    u = (0xff & yuv[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Each channel is clamped to 18 bits (0..262143). The shifts then keep each
                // channel's top 8 bits, placing red at bits 16-23, green at 8-15 and blue at 0-7,
                // with alpha set to 0xff.
                if (r < 0) r = 0; else if (r > 262143) r = 262143;
                if (g < 0) g = 0; else if (g > 262143) g = 262143;
                if (b < 0) b = 0; else if (b > 262143) b = 262143;

                rgb[yp] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xff000000 ;

                yp++;
            }
        }
    }

}
