package com.nornera.android.core.resources.ui.util;

import android.graphics.PointF;

/**
 * 
 * Provides some utility methods
 * 
 */
public final class UIUtil
{
	private UIUtil()
	{
	}

	/**
	 * Calculate the distance between two points.
	 * 
	 * @param from
	 *            first point
	 * @param to
	 *            second point
	 * @return absolute distance
	 */
	public static double calcDistance(PointF from, PointF to)
	{
		double deltaX = to.x - from.x;
		double deltaY = to.y - from.y;

		return Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
	}

	/**
	 * convert color to string RGB.
	 * 
	 * @param color
	 *            color in RGB format
	 * @return string with the color in a #RRGGBB format
	 */
	public static String colorToStringRGB(int color)
	{
		// Masking drops the alpha byte, so 0x80112233 gives "112233"; %06X pads small values, e.g.
		// 0xFF gives "0000FF".
		String colorString = String.format("%06X", 0xFFFFFF & color);
		// After masking the string is always six characters, so this keeps it unchanged.
		colorString = colorString.substring(colorString.length() - 6);
		return String.format("#%s", colorString);
	}

}
