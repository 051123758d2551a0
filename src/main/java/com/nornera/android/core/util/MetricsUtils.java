package com.nornera.android.core.util;

import android.content.Context;
import android.graphics.Rect;

import com.nornera.android.core.models.Size;

public class MetricsUtils
{

    private MetricsUtils()
    {
    }

    /**
     * Converts px to dip value.
     */
    static float pxToDipValue(Context context, float pixels)
    {
        // Density is the pixels-per-dip factor; with density 2.0, 100 px becomes 50 dip.
        return pixels / ScreenHelper.getDensity(context);
    }

    /**
     * Converts dip to px value.
     */
    public static float dipToPx(Context context, float dips)
    {
        return dips * ScreenHelper.getDensity(context);
    }

    /**
     * Converts the dip values of rect to px
     */
    public static void dipToPx(Context context, Rect rect, Rect out)
    {
        // The int casts truncate toward zero, so with density 1.5 a value of 3 dip becomes 4 px,
        // from 4.5.
        out.set((int) dipToPx(context, rect.left), (int) dipToPx(context, rect.top), (int) dipToPx(context, rect.right), (int) dipToPx
                (context, rect
                .bottom));
    }

    /**
     * Converts the px values of rect to dip
     */
    public static void pxToDip(Context context, Rect rect, Rect out)
    {
        out.set((int) pxToDipValue(context, rect.left), (int) pxToDipValue(context, rect.top), (int) pxToDipValue(context, rect.right), (int)
                pxToDipValue(context, rect.bottom));
    }

    /**
     * Converts the px values of size to dip
     */
    public static void pxToDip(Context context, Size size, Size out)
    {
        out.set(pxToDipValue(context, size.width), pxToDipValue(context, size.height));
    }
}
