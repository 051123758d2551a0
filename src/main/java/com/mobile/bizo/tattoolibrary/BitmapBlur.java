/*
 * Blurs a bitmap in place with the RenderScript intrinsic blur. The constructor creates any
 * RenderScript context or allocation the caller did not supply: the input allocation is made from
 * the bitmap, and the output allocation takes the input's type. blur() may be called repeatedly.
 * release() destroys every resource, including ones passed in by the caller.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

public class BitmapBlur {
    private Bitmap bitmap;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;

    public BitmapBlur(Context context, Bitmap bitmap) {
        this(context, bitmap, null, null, null);
    }

    /**
     * Runs the blur from the input allocation into the output allocation, then copies the result
     * over the bitmap's pixels. The intrinsic accepts radii above 0 and up to 25.
     */
    public void blur(float radius) {
        this.blurScript.setRadius(radius);
        this.blurScript.setInput(this.inputAllocation);
        this.blurScript.forEach(this.outputAllocation);
        this.outputAllocation.copyTo(this.bitmap);
    }

    /**
     * Destroys in reverse order of creation. Each destroy has its own try, so one failure does not
     * skip the others. After this call, blur() cannot be used.
     */
    public void release() {
        this.bitmap = null;
        try {
            this.blurScript.destroy();
        } catch (Exception e) {
        }
        try {
            this.outputAllocation.destroy();
        } catch (Exception e) {
        }
        try {
            this.inputAllocation.destroy();
        } catch (Exception e) {
        }
        try {
            this.renderScript.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * Passing an existing context and allocations lets instances share them. The U8_4 element
     * means four 8-bit channels per pixel.
     */
    public BitmapBlur(Context context, Bitmap bitmap, RenderScript renderScript, Allocation inputAllocation, Allocation outputAllocation) {
        this.bitmap = bitmap;
        if (renderScript == null) {
            renderScript = RenderScript.create(context);
        }
        this.renderScript = renderScript;
        if (inputAllocation == null) {
            inputAllocation = Allocation.createFromBitmap(renderScript, bitmap);
        }
        this.inputAllocation = inputAllocation;
        if (outputAllocation == null) {
            outputAllocation = Allocation.createTyped(this.renderScript, this.inputAllocation.getType());
        }
        this.outputAllocation = outputAllocation;
        this.blurScript = ScriptIntrinsicBlur.create(this.renderScript, Element.U8_4(renderScript));
    }
}
