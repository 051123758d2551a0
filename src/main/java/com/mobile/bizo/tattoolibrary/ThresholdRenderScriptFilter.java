package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

/**
 * The create-tattoo filter: writes a mask that is opaque where the image is at most as light as
 * the amount (0..1) and transparent elsewhere, so a light ground drops out of the tattoo.
 */
public class ThresholdRenderScriptFilter extends RenderScriptFilter {

	/**
	 * The threshold kernel; the pixel work is plain Java on the allocations.
	 */
	public static class ThresholdScript extends ScriptC {
		public ThresholdScript(RenderScript rs) {
			super(rs);
		}

		public void forEach(float threshold, Allocation input, Allocation output) {
			// Works on the whole image at once: an X by Y allocation gives X*Y ARGB ints.
			int[] pixels = new int[input.getType().getX() * input.getType().getY()];
			input.copyTo(pixels);
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				// Luma weights (0.299, 0.587, 0.114) scaled to 0..1; a mid grey of 128 in each
				// channel gives about 0.502.
				float luminance = (0.299f * ((c >> 16) & 0xFF) + 0.587f * ((c >> 8) & 0xFF) + 0.114f * (c & 0xFF)) / 255f;
				// Fully transparent pixels are never kept, whatever their colour; >>> reads the
				// alpha without sign extension.
				boolean keep = (c >>> 24) != 0 && luminance <= threshold;
				pixels[i] = keep ? 0xFFFFFFFF : 0x00000000;
			}
			output.copyFrom(pixels);
		}
	}

	// Set from createScript, which the superclass constructor calls.
	private ThresholdScript thresholdScript;

	public ThresholdRenderScriptFilter(Context context, Bitmap image, Bitmap mask) {
		super(context, image, mask);
	}

	@Override
	public ScriptC createScript(RenderScript renderScript) {
		// This runs inside the superclass constructor, before this class's field initializers, so
		// the field must keep no initializer or it would be reset to null.
		thresholdScript = new ThresholdScript(renderScript);
		return thresholdScript;
	}

	@Override
	public void runScript(float amount, Allocation input, Allocation output) {
		thresholdScript.forEach(amount, input, output);
	}
}
