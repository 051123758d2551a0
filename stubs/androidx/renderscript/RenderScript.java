// Stand-in for androidx.renderscript.RenderScript (RenderScript support library, not served; Robolectric
// cannot run RenderScript). The context object only; scripts do their pixel work in plain Java.
package androidx.renderscript;

import android.content.Context;

public class RenderScript {
	public static RenderScript create(Context context) {
		if (context == null) {
			throw new RSRuntimeException("context is null");
		}
		return new RenderScript();
	}

	/**
	 * Releases nothing, unlike the library's destroy.
	 */
	public void destroy() {
	}
}
