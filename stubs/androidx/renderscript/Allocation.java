// Stand-in for androidx.renderscript.Allocation (RenderScript support library, not served).
// Holds ARGB pixels in a plain int array; copyFrom/copyTo move them from/to a Bitmap.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl {
		MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE
	}

	private final Type type;
	int[] pixels;

	private Allocation(Type type) {
		this.type = type;
		pixels = new int[type.width * type.height];
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
		Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
		allocation.copyFrom(bitmap);
		return allocation;
	}

	/**
	 * The mipmap and usage arguments are ignored here, while in the library they set the
	 * allocation's mipmaps and allowed uses.
	 */
	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
		return createFromBitmap(rs, bitmap);
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation(type);
	}

	public Type getType() {
		return type;
	}

	public void copyFrom(Bitmap bitmap) {
		checkSize(bitmap);
		bitmap.getPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
	}

	public void copyTo(Bitmap bitmap) {
		checkSize(bitmap);
		if (!bitmap.isMutable()) {
			// setPixels can't write an immutable bitmap here (the native copy could)
			throw new RSRuntimeException("Bitmap is immutable");
		}
		bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
	}

	public void copyFrom(int[] data) {
		System.arraycopy(data, 0, pixels, 0, pixels.length);
	}

	public void copyTo(int[] data) {
		System.arraycopy(pixels, 0, data, 0, pixels.length);
	}

	private void checkSize(Bitmap bitmap) {
		if (bitmap.getWidth() != type.width || bitmap.getHeight() != type.height) {
			throw new RSRuntimeException("Bitmap size doesn't match the allocation");
		}
	}

	/**
	 * Frees nothing here; the library releases the allocation.
	 */
	public void destroy() {
	}
}
