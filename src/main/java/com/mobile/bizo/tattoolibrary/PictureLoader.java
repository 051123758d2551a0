/*
 * Background task that loads a Tattoo's bitmap and optionally blurs it in place with a
 * RenderScript intrinsic. Loading first tries MainActivity's bitmap pool, decoding into a reused
 * bitmap. If that is unavailable or throws, it decodes directly in two BitmapFactory passes, sized
 * from the screen unless full size is requested. The blur radius is a static value shared by every
 * load. doInBackground loads the task's tattoo and stores a TaskResult carrying that tattoo as
 * payload.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.mobile.bizo.common.BitmapHelper;
import com.mobile.bizo.common.NotAvailableException;

import java.io.IOException;
import java.io.InputStream;

public class PictureLoader extends BaseTask {


  /**
   * Read by every load in the process. A value of 0 or less turns blurring off, because blurBitmap
   * requires a radius above 0.
   */
  private static float blurRadius = 1.0f;
  private Tattoo source;


  public PictureLoader(Context context, Tattoo source) {
    super(context, context.getString(AppResources.StringRes.loading_wait));
    this.source = source;
  }

  /**
   * Wraps the bitmap in an input allocation and creates an output allocation of the same type. The
   * blur writes into the output, which is then copied back, so the bitmap must be mutable. Returns
   * false when the architecture is excluded, the bitmap is null, the radius is not positive, or
   * RenderScript throws RSRuntimeException.
   */
  private static boolean blurBitmap(Context context, Bitmap bitmap, float radius) {
    if(isBlurSupported() && bitmap != null && radius > 0f) {
      RenderScript rs = null;
      try{
        rs = RenderScript.create(context);

        Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());

        // U8_4 is the four 8-bit channel element that matches ARGB_8888 pixels.
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blurScript.setRadius(radius);
        blurScript.setInput(input);
        blurScript.forEach(output);

        output.copyTo(bitmap);

        return true;
      } catch (RSRuntimeException e) {
        Log.e("TattooLoadTask", "Blur failed", e);
      } finally {
        // Destroying in finally releases the RenderScript context on success and on failure. The
        // Throwable catch also absorbs the case where create threw and rs is still null.
        try {
          rs.destroy();
        } catch (Throwable t) {
          // just ignore error
        }
      }
    }

    return false;
  }

  public static float getBlurRadius() {
    return blurRadius;
  }

  private static boolean isBlurSupported() {
    String architecture = System.getProperty("os.arch");
    // ARMv5 and ARMv6 devices report no blur support. Every other os.arch value counts as
    // supported.
    if(architecture.startsWith("armv6") || architecture.startsWith("armv5")) {
      return false;
    } else {
      return true;
    }
  }

  public static boolean loadTattoo(Context context, Tattoo tattoo) {
    return loadTattooBitmap(context, tattoo, false, true);
  }

  /**
   * The pooled path ignores decodeFullSize and hands setBitmap false. The direct path hands
   * setBitmap true and returns false only when decoding yields null. A failure in the pooled path
   * does not end the call; it falls through to direct decoding.
   */
  public static boolean loadTattooBitmap(final Context context, final Tattoo tattoo, boolean decodeFullSize, boolean blurBg) {
    boolean result = false;
    if(MainActivity.getBitmapPool() != null && MainActivity.getReloadBitmap() != null) {
      Bitmap workBitmap = MainActivity.getBitmapPool().obtainPoolItem();
      try {
        BitmapHelper.loadBitmap(new BitmapHelper.BitmapStreamObtainer() {
          @Override
          public InputStream openBitmapInputStream() throws NotAvailableException, IOException {
            return tattoo.openStream(context);
          }
        }, workBitmap, MainActivity.getReloadBitmap());
        if(blurBg) {
          blurBitmap(context, workBitmap, blurRadius);
        }
        tattoo.setBitmap(workBitmap, false);
        return true;
      } catch (Exception e) {
        // Returns the borrowed bitmap to the pool before falling back, so it is not held by a
        // failed load.
        MainActivity.getBitmapPool().recyclePoolItem(workBitmap);
        ((TattooLibraryApp)context.getApplicationContext()).reportException(e, null);
        Log.e("TattooLoadTask", "reusableLoading failed", e);
      }
    }
    // Fall back to direct decoding
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // inScaled=false keeps the decoded pixel size independent of screen density.
    opts.inScaled = false;
    // Mutable like the pooled bitmaps: the editor's blur writes its result back into the bitmap.
    opts.inMutable = true;

    //Decode image size only
    opts.inJustDecodeBounds = true;
    // Bounds-only pass: fills outWidth/outHeight without allocating pixels. The stream is opened
    // again below because this pass consumes it.
    BitmapFactory.decodeStream(tattoo.openStream(context), null, opts);
    if(decodeFullSize) {
      opts.inSampleSize = 1;
    } else {
      calculateSampleSize(context, opts);
    }
    // Decode bitmap with sampling set
    opts.inJustDecodeBounds = false;

    Bitmap bitmap = BitmapFactory.decodeStream(tattoo.openStream(context), null, opts);
    if(blurBg){
      blurBitmap(context, bitmap, blurRadius);
    }
    tattoo.setBitmap(bitmap, true);
    result = bitmap != null;

    return result;
  }

  private static double log2(double value) {
    return Math.log(value) / Math.log(2);
  }

  private static void calculateSampleSize(Context context, BitmapFactory.Options opts) {

    // Sample size is the smallest power of two whose square brings the pixel count under the
    // square of 67% of the shorter screen side. Example: a 1080-pixel shorter side gives 723.6² ≈
    // 523,597. A 2000×2000 image gives 4,000,000/523,597 ≈ 7.64; sqrt ≈ 2.76, log2 ≈ 1.47, ceil 2,
    // so inSampleSize 4 and a 500×500 result. When the ratio is below 1 the power falls under 1
    // and max clamps it to 1.
    if (opts.outWidth > 0 || opts.outHeight > 0) {
      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      float allowedSquareSize = (float) Math.pow(Math.min(dm.widthPixels, dm.heightPixels) * 0.67f, 2);
      float allowedSampling = opts.outWidth * opts.outHeight / allowedSquareSize;

      opts.inSampleSize = Math.max(1, (int) Math.pow(2, Math.ceil(log2(Math.sqrt(allowedSampling)))));

      Log.i("test", "tattoo width=" + opts.outWidth + ", height=" + opts.outHeight + ", sampleSize=" + opts.inSampleSize);
    }
  }

  /**
   * Sets the blur radius applied to loaded tattoo bitmaps.
   * @param radius - radius of blur effect
   */
  public static void setBlurRadius(float radius) {
    PictureLoader.blurRadius = radius;
  }

  @Override
  protected Void doInBackground(Void... params) {
    boolean success = loadTattoo(context, source);

    // Marks the task finished, with success and an error message only on failure. The tattoo is
    // attached as payload either way.
    result = new TaskResult(true, success, success ? null : "Error while decoding bitmap");
    result.setPayload(source);
    return null;
  }
}
