/*
 * Keeps one hash per pixel row of a bitmap, so a later bitmap can be checked for change without
 * holding on to the old pixels. compareTo returns true when the other bitmap is null, has a
 * different size or has any row hash that differs. It returns false only when every row hash
 * matches.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

public class HashedBitmap {

	private int width;
	private int height;
	private int[] hashedRows;

	public HashedBitmap(Bitmap bitmap) {

		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.hashedRows = new int[height];

		int[] row = new int[width];
		for (int i = 0; i < height; ++i) {
			bitmap.getPixels(row, 0, width, 0, i, width, 1);
			hashedRows[i] = Arrays.hashCode(row);
		}
	}

	public boolean compareTo(Bitmap other) {

		if (other == null || width != other.getWidth() || height != other.getHeight()) {
			return true;
		}

		int[] row = new int[width];
		for (int i = 0; i < height; ++i) {
			other.getPixels(row, 0, width, 0, i, width, 1);
			if (Arrays.hashCode(row) != hashedRows[i]) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(hashedRows);
	}

}
