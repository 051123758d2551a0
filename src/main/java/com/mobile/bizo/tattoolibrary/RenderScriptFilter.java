/*
 * Runs a RenderScript kernel from an input bitmap into an output bitmap. The constructor creates
 * the context and one allocation per bitmap, then asks the subclass for its script. applyFilter
 * runs the subclass's runScript and copies the result into the output bitmap. release destroys the
 * script, the allocations and the context.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptC;

public abstract class RenderScriptFilter {
    private Bitmap outputBitmap;
    
    private RenderScript renderScript;
    private Allocation inputAllocation;
    
    private Allocation outputAllocation;
    
    private ScriptC script;
    
    public RenderScriptFilter(Context context, Bitmap input, Bitmap output) {
        outputBitmap = output;
        
        renderScript = RenderScript.create(context);
        inputAllocation = Allocation.createFromBitmap(renderScript, input);
        outputAllocation = Allocation.createFromBitmap(renderScript, output);
        
        // Called from the constructor, so subclass field initializers have not yet run when
        // createScript executes.
        script = createScript(renderScript);
    }

    public void release() {
        outputBitmap = null;
        
        // Each destroy has its own try, so one failure does not skip the rest.
        try {
            script.destroy();
        } catch (Exception e) {
        }
        
        try {
            outputAllocation.destroy();
        } catch (Exception e) {
        }
        
        try {
            inputAllocation.destroy();
        } catch (Exception e) {
        }
        
        try {
            renderScript.destroy();
        } catch (Exception e) {
        }
    }
    
    public Allocation getOutputAllocation() {
        return outputAllocation;
    }
    
    public RenderScript getRenderScript() {
        return renderScript;
    }
    
    public abstract ScriptC createScript(RenderScript renderScript);
    public abstract void runScript(float amount, Allocation input, Allocation output);
    
    public void applyFilter(float amount) {
        runScript(amount, inputAllocation, outputAllocation);        
        // The allocation has its own memory, so the bitmap changes only after this copy.
        outputAllocation.copyTo(outputBitmap);
    }
}
