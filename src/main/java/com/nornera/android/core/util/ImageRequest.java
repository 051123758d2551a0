/*
 * Collects the settings for loading one image from a URL into an ImageView, as a fluent builder
 * whose setters return the same instance. into is the terminal call: it stores the target view and
 * passes the request to ImageViewDownloadManager.startRequest. That method reads the settings back
 * through the package-level getters.
 */
package com.nornera.android.core.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nornera.android.core.communication.interfaces.RequestListener;

public class ImageRequest
{
	/**
	 * May be null; it is handed to the memory cache and to the bitmap request.
	 */
	private Context context;
	private String url;
	private Drawable placeholderDrawable;
	private Drawable errorDrawable;
	private int maxWidth;
	private int maxHeight;
	private boolean showPlaceholderImage;
	private boolean showErrorImage;
	private boolean memoryCacheEnabled;
	private RequestListener<Void> listener;
	private ImageView imageView;

	/**
	 * Package-private, so instances come from ImageViewDownloadManager.with. By default the memory
	 * cache is on and both the placeholder and error images are off.
	 */
	ImageRequest(Context context)
	{
		url = null;
		placeholderDrawable = null;
		errorDrawable = null;
		showPlaceholderImage = false;
		showErrorImage = false;
		listener = null;

		this.context = context;
		memoryCacheEnabled = true;

		// The default size limits are the display size in pixels, for example 1080 by 1920 on such
		// a screen. With no context there is effectively no limit.
		if (context != null)
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)context.getSystemService(Context
                    .WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics( displayMetrics );
			maxWidth = displayMetrics.widthPixels;
			maxHeight = displayMetrics.heightPixels;
		}
		else
		{
			maxWidth = Integer.MAX_VALUE;
			maxHeight = Integer.MAX_VALUE;
		}
	}

	Drawable getPlaceholderDrawable()
	{
		return placeholderDrawable;
	}

	Drawable getErrorDrawable()
	{
		return errorDrawable;
	}

	boolean isShowPlaceholderImage()
	{
		return showPlaceholderImage;
	}

	boolean isShowErrorImage()
	{
		return showErrorImage;
	}

	boolean isMemoryCacheEnabled()
	{
		return memoryCacheEnabled;
	}

	public ImageRequest errorDrawable( Drawable errorDrawable )
	{
		this.errorDrawable = errorDrawable;
		return this;
	}

	protected Context getContext()
	{
		return context;
	}

	public ImageView getImageView()
	{
		return imageView;
	}

	protected RequestListener<Void> getListener()
	{
		return listener;
	}

	public int getMaxHeight()
	{
		return maxHeight;
	}

	public int getMaxWidth()
	{
		return maxWidth;
	}

	protected String getUrl()
	{
		return url;
	}

	/**
	 * Returns true only when a network bitmap request was started. A cache hit, a repeat of the
	 * view's pending URL, or any failure gives false. If load was never called, url is null and
	 * startRequest's url.equals throws inside its catch, so the result is false.
	 */
	public boolean into( ImageView imageView )
	{
		this.imageView = imageView;
		return ImageViewDownloadManager.startRequest( this );
	}

	public ImageRequest listener(RequestListener<Void> listener )
	{
		this.listener = listener;
		return this;
	}

	/**
	 * Rejects null, empty and whitespace-only URLs, so a URL that has been set is never blank.
	 */
	public ImageRequest load( String url )
	{
		if (url == null || url.trim().length() == 0)
		{
			throw new IllegalArgumentException("Url must not be empty.");
		}
		this.url = url;
		return this;
	}

	public ImageRequest maxHeight( int maxHeight )
	{
		this.maxHeight = maxHeight;
		return this;
	}

	public ImageRequest maxWidth( int maxWidth )
	{
		this.maxWidth = maxWidth;
		return this;
	}

	public ImageRequest memoryCacheEnable( boolean enable )
	{
		memoryCacheEnabled = enable;
		return this;
	}

	public ImageRequest placeholderDrawable( Drawable placeholderDrawable )
	{
		this.placeholderDrawable = placeholderDrawable;
		return this;
	}

	public ImageRequest showErrorImage( boolean showErrorImage )
	{
		this.showErrorImage = showErrorImage;
		return this;
	}

	public ImageRequest showPlaceholderImage( boolean showPlaceholderImage )
	{
		this.showPlaceholderImage = showPlaceholderImage;
		return this;
	}	
}
