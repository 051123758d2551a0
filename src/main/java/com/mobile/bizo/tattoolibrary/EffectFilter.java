/*
 * Each constant pairs a name string and a list icon with an optional 4x5 matrix in the ColorMatrix
 * layout: rows are output R, G, B, A, and the fifth column is an offset on the 0..255 scale. NONE
 * carries no matrix.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.ColorMatrix;

/**
 * Colour filters for the whole picture, shown in the filter lists of both editor modes.
 */
public enum EffectFilter {
	NONE(R.string.filter_none, R.drawable.filter_none, null),
	/**
	 * Every output channel gets the same weighted sum of the inputs, e.g. pure red 255 gives about
	 * 76 in all three channels.
	 */
	GRAYSCALE(R.string.filter_grayscale, R.drawable.filter_grayscale, new float[] {
			0.299f, 0.587f, 0.114f, 0, 0,
			0.299f, 0.587f, 0.114f, 0, 0,
			0.299f, 0.587f, 0.114f, 0, 0,
			0, 0, 0, 1, 0 }),
	SEPIA(R.string.filter_sepia, R.drawable.filter_sepia, new float[] {
			0.393f, 0.769f, 0.189f, 0, 0,
			0.349f, 0.686f, 0.168f, 0, 0,
			0.272f, 0.534f, 0.131f, 0, 0,
			0, 0, 0, 1, 0 }),
	/**
	 * Each colour channel becomes 255 minus itself, e.g. red 200 gives 55, while alpha passes
	 * through unchanged.
	 */
	INVERT(R.string.filter_invert, R.drawable.filter_invert, new float[] {
			-1, 0, 0, 0, 255,
			0, -1, 0, 0, 255,
			0, 0, -1, 0, 255,
			0, 0, 0, 1, 0 });

	public final int nameResId;
	public final int iconResId;
	private final float[] matrix;

	EffectFilter(int nameResId, int iconResId, float[] matrix) {
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.matrix = matrix;
	}

	/** Null for the unfiltered picture. */
	public ColorMatrix getColorMatrix() {
		// A new ColorMatrix is built on each call and copies the array, so a caller may change it
		// without altering the constant's matrix.
		return matrix != null ? new ColorMatrix(matrix) : null;
	}
}
