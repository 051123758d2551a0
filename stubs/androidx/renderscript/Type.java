// Stand-in for androidx.renderscript.Type (RenderScript support library, not served): the size of
// an Allocation, so createTyped can make one of the same shape.
package androidx.renderscript;

public class Type {
	final int width;
	final int height;

	Type(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return width;
	}

	public int getY() {
		return height;
	}
}
