/*
 * Describes a crop shape by a name resource and a width-to-height ratio, and finds the largest
 * centred rectangle of that ratio in an image.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Rect;

import java.io.Serializable;
import java.util.Objects;

public class CropType implements Serializable {
	protected int nameResId;
	protected float cropRatio;

	public CropType(int nameResId, float cropRatio) {
		this.nameResId = nameResId;
		this.cropRatio = cropRatio;
	}

	/**
	 * Keeps full height if the ratio fits, else full width; e.g. 1000x500 at ratio 1 gives (250,
	 * 0, 750, 500).
	 */
	public Rect computeCropRect(int width, int height) {
		Rect r = new Rect();
		if (cropRatio * height <= width) {
			int newWidth = (int) (cropRatio * height);
			r.set((width - newWidth) / 2, 0, (width + newWidth) / 2, height);
		} else {
			int newHeight = (int) (width / cropRatio);
			r.set(0, (height - newHeight) / 2, width, (height + newHeight) / 2);
		}
		return r;
	}

	public String getDisplayName(Context context) {
		return context.getString(nameResId);
	}

	public static class CropTypeOrg extends CropType {
		public CropTypeOrg(int nameResId) {
			// The -1 ratio is never read, since computeCropRect returns the whole image.
			super(nameResId, -1);
		}

		@Override
		public Rect computeCropRect(int width, int height) {
			return new Rect(0, 0, width, height);
		}
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CropType))
			return false;
		CropType cropType = (CropType) o;
		// Only nameResId counts, so equal names with different ratios are equal.
		return nameResId == cropType.nameResId;
	}

	@Override public int hashCode() {
		return Objects.hash(nameResId);
	}
}
