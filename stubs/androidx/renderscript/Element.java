// Stand-in for androidx.renderscript.Element (RenderScript support library, not served).
// Only the 4 x 8 bit pixel element is used.
package androidx.renderscript;

public class Element {
	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
