/*
 * Loads bitmaps from URLs into ImageViews, keeping all per-view state in view tags so that a
 * reused view can drop its old load. startRequest records the URL, the user listener, the pending
 * Request and its BitmapRequestListener on the view. It serves the bitmap from MemoryCache when a
 * cached copy is large enough, and otherwise starts a bitmap request. The listener applies a
 * result only if the view's URL tag still matches; it then caches the bitmap and sets it on the
 * main thread. Failures show the error drawable or hide the view, and user listeners are called on
 * the main thread.
 */
package com.nornera.android.core.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.nornera.android.core.Environment;
import com.nornera.android.core.R;
import com.nornera.android.core.RequestApi;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.exception.NorneRaUnhandledException;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;

@TargetApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH )
public final class ImageViewDownloadManager
{
	/**
	 * Resource ids used as setTag keys. The URL tag holds the URL currently loading into the view
	 * and is cleared once that load succeeds or fails.
	 */
	private final static int urlTagKey = R.id.ilm_private_id_url;
	private final static int recycledTagKey = R.id.ilm_private_id_recycled;
	private final static int placeholderTagKey = R.id.ilm_private_id_placeholder;
	private final static int requestTagKey = R.id.ilm_private_id_request;
	private final static int requestListenerTagKey = R.id.ilm_private_id_request_listener;
	private final static int userListenerTagKey = R.id.ilm_private_id_user_listener;

	//-----------------------------------------------------------------
	//
	// Logger
	//
	//-----------------------------------------------------------------

	private final static String TAG = Logger.makeTag(ImageViewDownloadManager.class);

	/**
	 * Receives the outcome of one bitmap request for one URL; once cancel is called, later
	 * callbacks do nothing.
	 */
	static class BitmapRequestListener implements RequestListener
	{
		private final ImageRequest imageRequest;
		private final String url;
	    private boolean cancelled;

		BitmapRequestListener( ImageRequest imageRequest, String url )
		{
			this.imageRequest = imageRequest;
			this.url = url;
			this.cancelled = false;
		}

	    public void cancel()
	    {
	        cancelled = true;
	    }

		public void onBitmapLoaded( final Bitmap bmp )
		{
	        if (cancelled == false)
	        {
				try
				{
					final ImageView imageView = imageRequest.getImageView();
					// A view reused for another URL carries a different tag, so a late bitmap for
					// the old URL is dropped here.
					if (imageView == null || imageView.getTag(urlTagKey) == null ||
							!imageView.getTag(urlTagKey).equals(url))
					{
						return;
					}
					// Clearing the tag lets a later request for the same URL run instead of being
					// skipped as a duplicate by startRequest.
					imageView.setTag(urlTagKey, null);

					if (imageRequest.isMemoryCacheEnabled())
					{
						MemoryCache.getInstance(imageRequest.getContext()).put(url, bmp);
					}

					ThreadPool.executeInMain(new Runnable()
	                {
	                    @Override
	                    public void run()
	                    {
	                        // cancelled is checked again because a newer request may cancel this
	                        // listener between posting and running.
	                        if (cancelled == false)
	                        {
	                            // Catch Throwable so that failures such as OOM while setting
	                            // the bitmap fall back to the error state.
	                            try
	                            {
	                                imageView.setImageBitmap(bmp);
	                                fadeIn(imageView, false);
	                            }
	                            catch (Throwable e)
	                            {
	                            	Log.w(TAG, "Cannot set bitmap. MainQueue.execute() has failed: " +
											NorneRaException.getFormattedMessage(e));

	                                applyErrorState(imageRequest);
	                            }

								notifyFinished(imageView);
	                        }
	                    }
	                });
				}
				catch (Throwable t)
				{
					// If we reach here we will skip the main queue call.

					ImageView imageView = imageRequest.getImageView();
					if (imageView != null)
					{
						applyErrorState(imageRequest);

						// Propagate error to user
						String message = "Unhandled error in ImageView loading";
						notifyFailed(imageView, new NorneRaException(message, t));

						CriticalErrorManager.notifyError(TAG, t, Environment.CoreModulesManager
                                .SDK, true);
					}
				}
	        }
		}

		/**
		 * Unhandled exceptions are also reported as critical errors. Clearing the URL tag lets the
		 * same URL be retried on this view, then the error state is applied and the user listener
		 * notified.
		 */
		@Override
		public void onRequestFailed( NorneRaException e )
		{
			if (cancelled == false )
			{
				if (e instanceof NorneRaUnhandledException && imageRequest != null)
				{
					CriticalErrorManager.notifyError(TAG, e, Environment.CoreModulesManager.SDK,
                            true);
				}

				if (imageRequest != null)
				{
					if (imageRequest.getImageView() != null)
					{
						setUrlTag(imageRequest.getImageView(), null);
					}
					applyErrorState(imageRequest);
					notifyFailed(imageRequest.getImageView(), e);
				}
			}
		}

		@Override
		public void onRequestFinished( Object result )
		{
			onBitmapLoaded( (Bitmap)result );
		}
	}

    private static void setUserListener( ImageView imageView, RequestListener<Void> listener )
    {
        imageView.setTag(userListenerTagKey, listener);
    }

    private static void setUrlTag( ImageView imageView, String url )
    {
        imageView.setTag(urlTagKey, url);
    }

	/**
	 * The old request is cancelled before the new tags are written, so its listener is already
	 * inert when the new URL tag is set.
	 */
	static boolean startRequest( final ImageRequest imageRequest )
	{
		try
		{
			final ImageView imageView = imageRequest.getImageView();
			final String url = imageRequest.getUrl();
            final RequestListener<Void> listener = imageRequest.getListener();

			// The URL tag is set only while a load is in flight, so this skips a second request
			// for a URL that is still pending.
			if (url.equals(imageView.getTag(urlTagKey)))
			{
				// Already requested for this imageView, so no need to perform another request.
				return false;
			}

			ThreadPool.executeInMain(new Runnable()
			{
				@Override
				public void run()
				{
					// measure(0, 0) passes unspecified measure specs, so the view records its
					// preferred size.
					imageView.setImageDrawable(null);
					imageView.measure(0, 0);

					if (imageRequest.isShowPlaceholderImage())
					{
						setDrawableInMain(imageView, imageRequest.getPlaceholderDrawable());
					}
				}
			});

			cancelPendingRequest(imageView);
			setUrlTag(imageView, url);
            setUserListener(imageView, listener);

			markRecycled(imageView);

			Bitmap bmp = null;
			if ( imageRequest.isMemoryCacheEnabled() )
			{
				bmp = MemoryCache.getInstance( imageRequest.getContext() ).get(url);
			}

			// A cached bitmap is used only if it is at least the view's measured size in both
			// dimensions. For example, a 200x200 cached copy is fetched again for a view measured
			// at 400x300.
			if (bmp != null && bmp.getWidth() >= imageView.getMeasuredWidth() && bmp.getHeight()
                    >= imageView.getMeasuredHeight())
			{
				imageView.setImageBitmap(bmp);
				fadeIn(imageView, false);
				notifyFinished(imageView);
		    }
		    else
		    {
				// Both the listener and the Request are stored on the view so that
				// cancelPendingRequest can stop them when the view gets a new URL.
				BitmapRequestListener bitmapRequestListener = new BitmapRequestListener(imageRequest, url);
                imageView.setTag(requestListenerTagKey, bitmapRequestListener);

	            Request request = RequestApi.requestBitmap(imageRequest.getContext(), url,
                        bitmapRequestListener, url, imageRequest);
	            imageView.setTag(requestTagKey, request);
	            return true;
		    }
		}
		catch ( Throwable t )
		{
			CriticalErrorManager.notifyError( TAG, t, Environment.CoreModulesManager.SDK, true );
		}

		return false;
	}

    /**
     * The Request is cancelled on a background thread, but the listener flag is set at once, so
     * any later bitmap for the old URL is ignored. Any error here is swallowed so it cannot stop
     * the new request.
     */
    private static void cancelPendingRequest( ImageView imageView )
    {
		try
		{
			final Request request = (Request) imageView.getTag(requestTagKey);
	        if (request != null)
	        {
	            ThreadPool.executeInBackground(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.cancel();
                    }
                });
	        }

			BitmapRequestListener bitmapRequestListener =
					(BitmapRequestListener)imageView.getTag(requestListenerTagKey);
	        if (bitmapRequestListener != null)
	        {
	        	bitmapRequestListener.cancel();
	        }
        }
        catch( Throwable t ) { }
    }

    /**
     * Posts to the main thread; if setting the drawable throws, the view is made transparent
     * instead.
     */
    private static void setDrawableInMain( final ImageView imageView, final Drawable drawable )
    {
        ThreadPool.executeInMain(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    imageView.setImageDrawable(drawable);
                    fadeIn(imageView, false);
                }
                catch (Throwable t)
                {
                    fadeOut(imageView, false);
                }
            }
        });		
    }

    /**
     * The user listener is read from the view tag when the runnable runs on the main thread, not
     * when it is posted.
     */
    private static void notifyFailed( final ImageView imageView,
			final NorneRaException exception )
    {
        ThreadPool.executeInMain(new Runnable()
        {
            @Override
            public void run()
            {
                RequestListener<Void> listener = (RequestListener<Void>)imageView.
	                getTag(userListenerTagKey);
                if (listener != null)
                {
                    listener.onRequestFailed(exception);

                }
            }
        });    	
    }

    /**
     * Only the first call on a view sets the recycled flag and saves the current drawable's
     * constant state under the placeholder key; later calls change nothing.
     */
    private static void markRecycled( ImageView imageView )
    {
        try
        {
        	boolean recycled = ( imageView.getTag(recycledTagKey) == null ? false : true );

			if (recycled == false)
			{
				imageView.setTag(recycledTagKey, true);

				Drawable drawable = imageView.getDrawable();
				if (drawable != null)
				{
					imageView.setTag(placeholderTagKey, drawable.getConstantState());
				}
			}
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * With animate false, as in every call here, this only makes the view fully opaque. With true,
     * it cancels any running animation and fades from transparent to opaque.
     */
    private static void fadeIn( final ImageView imageView, boolean animate )
    {
        if (animate)
        {
            ViewPropertyAnimator animator = imageView.animate();
            animator.cancel();
            imageView.setAlpha(0.0F);
            animator.alpha(1).start();
        }
        else
        {
        	imageView.setAlpha(1.0F);
        }
    }


    /**
     * Shows the error drawable when showErrorImage is set, otherwise makes the view transparent. A
     * failure while doing so also makes the view transparent.
     */
    private static void applyErrorState( final ImageRequest request )
    {
	    ThreadPool.executeInMain(new Runnable()
		{
	        @Override
	        public void run()
	        {
	        	try
	        	{
		    		ImageView imageView = request.getImageView();
		            if (request.isShowErrorImage())
		            {
		                imageView.setImageDrawable(request.getErrorDrawable());
		                fadeIn(imageView, false);
		            }
		            else
		            {
		            	fadeOut(imageView, false);
		            }
	        	}
	        	catch (Throwable t)
	        	{
	        		ImageView imageView = request.getImageView();
	        		fadeOut(imageView, false);
	        	}
	        }
	    });    	
	}

	/**
	 * Counterpart of fadeIn: sets alpha to zero, or animates to zero when animate is true.
	 */
	private static void fadeOut( final ImageView imageView, boolean animate )
	{
        if (animate)
        {
            ViewPropertyAnimator animator = imageView.animate();
            animator.cancel();
            animator.alpha(0).start();
        }
        else
        {
        	imageView.setAlpha(0.0F);
        }
    }

    @SuppressWarnings( "unused" )
	public static void setMaxMemoryCacheSize( int value )
	{
        MemoryCache.setMaxSize(value);
	}

	public static void clearMemoryCache()
	{
		MemoryCache.clear();
	}

	/**
	 * Starts the builder chain, for example with(context).load(url).into(view).
	 */
	public static ImageRequest with( Context context)
	{
		return new ImageRequest( context );
	}

	/**
	 * Reports success to the user listener with a null result; the bitmap itself is not passed.
	 */
	private static void notifyFinished( final ImageView imageView )
	{
		ThreadPool.executeInMain(new Runnable()
		{
			@Override
			public void run()
			{
				RequestListener listener = (RequestListener)imageView.
					getTag(userListenerTagKey);
				if (listener != null)
				{
					listener.onRequestFinished(null);
				}
			}
		});
	}
}
