/*
 * Checks BitmapUtils and YUVUtils on bitmaps and byte arrays built in each test: the black check,
 * pixels read from a GL surface, compression, rotation, Base64 drawables and YUV420SP decoding.
 * GL10 is faked with a dynamic proxy whose handler fills the pixel buffer of glReadPixels, so the
 * conversion runs without a GL context.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLException;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * BitmapUtils and YUVUtils on pixels made here.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapHelpersTest {

    private static GL10 gl(InvocationHandler handler) {
        // Every GL10 call goes to the handler, and the handlers here ignore which method was
        // called.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, handler);
    }

    @Test
    public void blackCheckIgnoresAlphaAndScansEveryRow() {
        Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent black, which counts as black because alpha is
        // ignored.
        assertTrue(BitmapUtils.isBlackBitmap(bitmap));
        bitmap.eraseColor(Color.BLACK);
        assertTrue(BitmapUtils.isBlackBitmap(bitmap));
        // Only the last pixel's blue byte changes, so the check must reach the last row to see it.
        bitmap.setPixel(4, 4, 0xFF000001);
        assertFalse(BitmapUtils.isBlackBitmap(bitmap));
    }

    @Test
    public void glPixelsAreFlippedAndTurnedToArgb() {
        // RGBA bytes read as little-endian ints (0xAABBGGRR), bottom row first.
        Bitmap bitmap = BitmapUtils.createBitmapFromGLSurface(0, 0, 2, 3, gl((proxy, method, args) -> {
            ((IntBuffer) args[6]).put(new int[]{0xFF0000FF, 0xFF00FF00, 0xFF332211, 0xFFFF0000, 0xFF000000, 0xFFFFFFFF});
            return null;
        }));
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(1, 0));
        // 0xFF332211 holds red 0x11, green 0x22 and blue 0x33, so in ARGB it reads 0xFF112233.
        assertEquals(0xFF112233, bitmap.getPixel(0, 1));
        assertEquals(Color.BLUE, bitmap.getPixel(1, 1));
        assertEquals(Color.RED, bitmap.getPixel(0, 2));
        assertEquals(Color.GREEN, bitmap.getPixel(1, 2));
        // A GLException from the read makes the method give null.
        assertNull(BitmapUtils.createBitmapFromGLSurface(0, 0, 1, 1, gl((proxy, method, args) -> {
            throw new GLException(1);
        })));
    }

    @Test
    public void compressRotateAndBase64() {
        int r = Color.RED;
        int b = Color.BLUE;
        // 4 by 2 pixels: columns 0 and 1 are red and columns 2 and 3 are blue, in both rows.
        Bitmap bitmap = Bitmap.createBitmap(new int[]{r, r, b, b, r, r, b, b}, 4, 2, Bitmap.Config.ARGB_8888);
        // Without a quality the bytes decode back to the same pixels, as the check at (2, 1)
        // shows.
        byte[] png = BitmapUtils.compressBitmap(bitmap);
        assertEquals(b, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(2, 1));
        byte[] jpeg = BitmapUtils.compressBitmap(bitmap, 90);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        // Rotating by 90 turns 4 by 2 into 2 by 4. The red columns become the top rows and the
        // blue ones the bottom rows, so (1, 0) is red and (0, 3) is blue.
        Bitmap rotated = BitmapUtils.rotateBitmap(bitmap, 90);
        assertEquals(2, rotated.getWidth());
        assertEquals(r, rotated.getPixel(1, 0));
        assertEquals(b, rotated.getPixel(0, 3));

        Drawable drawable = BitmapUtils.getDrawableFromBase64String(RuntimeEnvironment.getApplication().getResources(),
                Base64.encodeToString(png, Base64.DEFAULT));
        // A ColorDrawable is refused with IllegalArgumentException, unlike the drawable decoded
        // from Base64.
        assertEquals(b, BitmapUtils.drawableToBitmap(drawable).getPixel(3, 0));
        assertThrows(IllegalArgumentException.class, () -> BitmapUtils.drawableToBitmap(new ColorDrawable(r)));
        bitmap.recycle();
        // A recycled bitmap gives null instead of bytes.
        assertNull(BitmapUtils.compressBitmap(bitmap));
    }

    @Test
    public void yuvRowPairsShareTheirVuPairAndLumaClampsAtZero() {
        // Width 2 and height 4 give 8 luma bytes followed by one VU pair per 2 by 2 block, two
        // pairs here. Rows 0 and 1 share the first pair, rows 2 and 3 the second, and the first
        // luma byte is 0 to test clamping.
        byte[] yuv = {0, 81, 81, 81, 81, 81, 81, 81, (byte) 255, (byte) 128, (byte) 128, (byte) 255};
        int[] rgb = new int[8];
        YUVUtils.decodeYUV420SP(rgb, yuv, 2, 4);
        assertEquals(0xFFCA0000, rgb[0]);
        assertEquals(0xFFFF004B, rgb[3]);
        assertEquals(0xFF4B1AFF, rgb[4]);
    }
}
