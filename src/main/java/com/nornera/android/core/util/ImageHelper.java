package com.nornera.android.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nornera.android.core.log.Logger;

public final class ImageHelper
{

	private static final String tag = Logger.makeTag(ImageHelper.class);

	private ImageHelper() {}

	/**
	 * Example: a 4000x3000 image with a 1000x750 request has halves of 2000x1500. The loop goes 1,
	 * then 2, then 4, and stops, giving 1000x750.
	 */
	private static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth,
			int reqHeight )
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// halved height and width at least as large as the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight &&
					(halfWidth / inSampleSize) >= reqWidth)
			{
				inSampleSize *= 2;

				// Doubling overflowed: fall back to no subsampling
				if (inSampleSize == 0)
				{
					return 1;
				}
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes at full size when neither requested side is positive. A null bytes throws, and
	 * undecodable data gives null.
	 */
	public static Bitmap decode( byte[] bytes, ImageView imageView, int reqWidth, int reqHeight )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		if (reqWidth > 0 || reqHeight > 0)
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
			// allocates no pixels.
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

			if (imageView != null)
			{
				// Limit the requested width/height to the minimum and current dimensions:

				reqWidth = Math.min(imageView.getMeasuredWidth(), reqWidth);

				reqHeight = Math.min(imageView.getMeasuredHeight(), reqHeight);
			}

			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
