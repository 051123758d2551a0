// Stand-in for androidx.renderscript.ScriptC (RenderScript support library, not served), the base of
// compiled scripts. A subclass does its kernel's pixel work in plain Java on the Allocations.
package androidx.renderscript;

public class ScriptC {
	protected final RenderScript renderScript;

	protected ScriptC(RenderScript rs) {
		renderScript = rs;
	}

	/**
	 * Releases nothing, unlike the library.
	 */
	public void destroy() {
	}
}
