// Stand-in for androidx.renderscript.ScriptIntrinsicBlur (RenderScript support library, not served).
// A Gaussian blur (sigma = radius / 3, as the intrinsic does) in plain Java on premultiplied ARGB.
package androidx.renderscript;

public class ScriptIntrinsicBlur extends ScriptC {
	private float radius = 5f;
	private Allocation input;

	private ScriptIntrinsicBlur(RenderScript rs) {
		super(rs);
	}

	/**
	 * The element is ignored here. In the library it sets the pixel format, and formats other than
	 * one or four 8-bit channels are rejected.
	 */
	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur(rs);
	}

	public void setRadius(float radius) {
		if (radius <= 0f || radius > 25f) {
			throw new RSRuntimeException("Radius out of range (0 < r <= 25).");
		}
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void forEach(Allocation output) {
		int w = input.getType().getX();
		int h = input.getType().getY();
		int r = (int) Math.ceil(radius);
		float sigma = radius / 3f;
		float[] kernel = new float[2 * r + 1];
		float sum = 0f;
		for (int i = -r; i <= r; i++) {
			kernel[i + r] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
			sum += kernel[i + r];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		float[][] src = new float[4][w * h];
		for (int i = 0; i < w * h; i++) {
			int c = input.pixels[i];
			float a = (c >>> 24) / 255f;
			src[0][i] = a;
			src[1][i] = ((c >> 16) & 0xFF) * a;
			src[2][i] = ((c >> 8) & 0xFF) * a;
			src[3][i] = (c & 0xFF) * a;
		}
		float[][] tmp = new float[4][w * h];
		for (int ch = 0; ch < 4; ch++) {
			pass(src[ch], tmp[ch], w, h, kernel, r, true);
			pass(tmp[ch], src[ch], w, h, kernel, r, false);
		}
		for (int i = 0; i < w * h; i++) {
			float a = src[0][i];
			int ai = Math.round(a * 255f);
			int rr = 0, gg = 0, bb = 0;
			if (ai > 0) {
				rr = clamp(Math.round(src[1][i] / a));
				gg = clamp(Math.round(src[2][i] / a));
				bb = clamp(Math.round(src[3][i] / a));
			}
			output.pixels[i] = (clamp(ai) << 24) | (rr << 16) | (gg << 8) | bb;
		}
	}

	private static void pass(float[] in, float[] out, int w, int h, float[] kernel, int r, boolean horizontal) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float acc = 0f;
				for (int k = -r; k <= r; k++) {
					int sx = horizontal ? Math.min(w - 1, Math.max(0, x + k)) : x;
					int sy = horizontal ? y : Math.min(h - 1, Math.max(0, y + k));
					acc += in[sy * w + sx] * kernel[k + r];
				}
				out[y * w + x] = acc;
			}
		}
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
