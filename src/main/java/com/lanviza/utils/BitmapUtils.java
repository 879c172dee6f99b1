/*
 * Static helpers that turn bitmaps into other forms and back: pixels read from an OpenGL surface,
 * JPEG and PNG bytes or files, drawables, rotated copies and base-64 images. The GL path reads raw
 * RGBA ints, reorders each pixel's bytes and flips the rows before it builds an ARGB bitmap.
 * saveBitmapIfNotEmpty joins two helpers: isBlackBitmap screens out empty frames, and saveBitmap
 * writes the rest as timestamped JPEG files.
 */
package com.lanviza.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLException;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.lanviza.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BitmapUtils {

	public static final int DEFAULT_JPEG_QUALITY = 80;

	public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {

		Bitmap bitmap = null;
		int bitmapBuffer[] = new int[w * h];
		IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);

		intBuffer.position(0);

		try {

			// GL stores rows bottom-up, so row 0 of this buffer is the bottom of the region. That
			// is why makeBigEndianAndFlip is used: it reorders the bytes and also puts the top row
			// first.
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
					intBuffer);

			int swapped[] = BitmapUtils.makeBigEndianAndFlip(bitmapBuffer, w, h);
			bitmap = Bitmap.createBitmap(swapped, w, h, Bitmap.Config.ARGB_8888);

		} catch (GLException e) {
			// on failure null is returned
		}

		return bitmap;
	}

	/**
	 * @return true if the bitmap is all black pixels
	 */
	public static boolean isBlackBitmap(Bitmap bitmap) {

		// Check the middle pixel:
		int middlePixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);

		// The mask drops the alpha byte, so any pixel whose colour bytes are zero counts as black
		// whatever its alpha. If the centre pixel is not black, the method returns without
		// scanning the rest.
		if ((middlePixel & 0xffffff) != 0) {
			return false;
		}
		// Check the whole pixel array:
		// We slice the checks to arrays of 1 rows x bitmap.getWidth()
		int[] pixels = new int[bitmap.getWidth()];
		for (int i = 0; i < bitmap.getHeight(); ++i) {
			bitmap.getPixels(pixels, 0, pixels.length, 0, i, bitmap.getWidth(), 1);
			for (int pixel : pixels) {
				if ((pixel & 0xffffff) != 0) {
					return false;
				}
			}
		}

		Log.d(Config.TAG, "All pixels are black");
		return true;
	}

	public static int[] makeBigEndian(int pixels[]) {
		// On little-endian hardware the RGBA byte run R,G,B,A reads as the int 0xAABBGGRR, and
		// swapping the lowest byte with the third gives 0xAARRGGBB. Example: bytes 11 22 33 44
		// read as 0x44332211 and leave as 0x44112233. The array is changed in place and returned,
		// and on big-endian hardware it comes back untouched.
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			int length = pixels.length;
			for (int i = 0; i < length; i++) {
				int p = pixels[i];
				int a = (p & 0x000000ff) << 16;
				int b = p & 0x0000ff00;
				pixels[i] = (p & 0xff000000) | a | b | ((p >> 16) & 0x000000ff);
			}
		}

		return pixels;
	}

	/**
	 * Does same as makeBigEndian but also flips pixels vertically.
	 *
	 * @see #makeBigEndian(int[])
	 */
	public static int[] makeBigEndianAndFlip(int pixels[], int width, int height) {

		int result[] = makeBigEndian(pixels);
		final int fillColor = 0xFFFF00FF;
		int tmpRow[] = new int[width];

		// Fill the temporary row first:
		for (int v = 0; v < width; v++) {
			tmpRow[v] = fillColor;
		}

		// Rows u and height-1-u are swapped through tmpRow, and only the first half is walked, so
		// each pair swaps once and the middle row of an odd height stays put. With height 5, rows
		// 0 and 4 swap, then rows 1 and 3 swap, and row 2 stays.
		for (int u = 0; u < (height >> 1); ++u) {
			System.arraycopy(result, u * width, tmpRow, 0, width);

			System.arraycopy(result, (height - 1 - u) * width, result, u * width,
					width);

			System.arraycopy(tmpRow, 0, result, (height - 1 - u) * width,
					width);
		}

		return result;
	}


	public static void saveBitmap(Bitmap bitmap, String destFilename) {
		saveBitmap(bitmap, destFilename, DEFAULT_JPEG_QUALITY);
	}

	public static void saveBitmap(Bitmap bitmap, String destFilename, int quality) {
		// Any exception, such as a bad path, is swallowed, so the caller gets no sign that the
		// write failed; try-with-resources still closes the stream.
		try (FileOutputStream out = new FileOutputStream(destFilename)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
		}
	}

	public static byte[] compressBitmap(Bitmap bitmap) {

		byte[] compressed = null;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality argument here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			compressed = out.toByteArray();
		} catch (Exception | OutOfMemoryError e) {
			// if we fail compressing the bitmap we return null
		}

		return compressed;
	}

	public static byte[] compressBitmap(Bitmap bitmap, int quality) {

		byte[] compressed = null;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			compressed = out.toByteArray();
		} catch (Exception | OutOfMemoryError e) {
			// if we fail compressing the bitmap we return null
		}

		return compressed;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {

		// The bitmap takes the drawable's intrinsic size, so a drawable that reports no intrinsic
		// size (-1) makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
				.getHeight(), matrix, true);
	}

	/**
	 * Gets an image encoded as base 64 and creates a drawable from it
	 */
	public static Drawable getDrawableFromBase64String(Resources res, String base64) {
		byte[] encodeByte = Base64.decode(base64, Base64.DEFAULT);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(encodeByte);
		return new BitmapDrawable(res, inputStream);
	}

	public static void saveBitmapIfNotEmpty(Bitmap bitmap) {
		if (bitmap == null || isBlackBitmap(bitmap)) {
			Log.d(Config.TAG, "The bitmap is null or black");
		} else {
			File destFile = new File(Environment.getExternalStorageDirectory(), "/images/image-" + System.currentTimeMillis() + ".jpg");
			destFile.getParentFile().mkdirs();
			saveBitmap(bitmap, destFile.getAbsolutePath());
			Log.d(Config.TAG, destFile.getAbsolutePath() + " size: " + destFile.length());
		}
	}
}
