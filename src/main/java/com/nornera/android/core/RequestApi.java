/*
 * A lazily created singleton that builds HTTP requests for registering URLs, fetching bitmaps and
 * fetching HTML, hands them to Communication for execution and returns a Request wrapping the
 * result. Each request is an anonymous HttpRequestBuilder whose build step validates the URL and
 * assembles HttpRequestParams from the stored application context, and whose convert step turns
 * the response bytes into the listener's type. The static helpers route through getInstance, so
 * the Context passed to the first call is the one stored; all builders share one
 * ErrorHandlerManager.
 */
package com.nornera.android.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.communication.AuthRequestBuilder;
import com.nornera.android.core.communication.AuthenticationToken;
import com.nornera.android.core.communication.Communication;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.builders.HttpRequestBuilder;
import com.nornera.android.core.communication.builders.SimpleHttpRequestBuilder;
import com.nornera.android.core.communication.exception.NetworkUnavailableException;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.util.CacheConfig;
import com.nornera.android.core.communication.util.HttpUtils;
import com.nornera.android.core.communication.util.NetworkAccessTools;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.Holder;
import com.nornera.android.core.util.ImageHelper;
import com.nornera.android.core.util.ImageRequest;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestApi
{
	private static final String tag = Logger.makeTag(RequestApi.class);

	/**
	 * Shared by every builder this class creates, across instances.
	 */
	private static final ErrorHandlerManager errorHandlerManager = new ErrorHandlerManager();

	@AccessedByTests
	private static RequestApi instance;

	/**
	 * Stores the application context globally; a null context leaves any earlier one in place.
	 */
	public RequestApi(Context context)
	{
		AppContext.set(context);
	}

	public static synchronized RequestApi getInstance(Context context)
	{
		// Only the first call's context is used; later contexts are ignored until reset clears the
		// instance.
		if(instance == null)
		{
			instance = new RequestApi(context);
		}
		return instance;
	}

	public static Request registerUrl(Context context, String url, RequestListener<Void> listener)
	{
		return getInstance(context).registerUrl(url, listener);
	}

	private List<Request> registerUrlCollection(Collection<String> urls, final RequestListener<Void> listener)
	{
		// Counts down once per finished request; the combined listener fires when it reaches zero.
		// With an empty collection no request starts and the listener is never called.
		final AtomicInteger pendingRequests = new AtomicInteger(urls.size());

		// Keeps the most recent failure so that, if the last request to finish succeeds, the
		// combined result still reports an error.
		final Holder<NorneRaException> savedError = new Holder<>();

		List<Request> requests = new ArrayList<>();

		// Without network no request is made; the failure is delivered on the thread pool rather
		// than inside this call, and an empty list is returned.
		if(!NetworkAccessTools.isNetworkAvailable(AppContext.get()))
		{
			// Reports the failure asynchronously
			ThreadPool.execute(new Runnable()
			{
				@Override
				public void run()
				{
					if(listener != null)
					{
						listener.onRequestFailed(new NetworkUnavailableException());
					}
				}
			});

			requests = new ArrayList<>();
		}
		else
		{
			for(final String url : urls)
			{
				HttpRequestBuilder builder = new HttpRequestBuilder(errorHandlerManager)
				{
					public Void parseResponse(byte[] response) throws Throwable
					{
						// Registration ignores the response body, so success carries null.
						return null;
					}

					@Override
					public HttpRequestParams build() throws Throwable
					{
						Validator.notNull(url, "Register url");
						return new HttpRequestParams(AppContext.get(), url);
					}

					@Override
					public Object convert(byte[] response) throws Throwable
					{
						return parseResponse(response);
					}
				};

				requests.add(Request.get(Communication.executeAsync(builder, new RequestListener<Void>()
				{
					public void handleSuccess(Void response)
					{
						if(listener != null)
						{
							// For example with three URLs the count goes 3 to 2 to 1 to 0, and
							// only the third completion, in whatever order, calls the listener.
							if(pendingRequests.decrementAndGet() == 0)
							{
								NorneRaException error = savedError.get();

								if(error == null)
								{
									listener.onRequestFinished(null);
								}
								else
								{
									listener.onRequestFailed(error);
								}
							}
						}
					}

					@Override
					public void onRequestFinished(Void response)
					{
						handleSuccess(response);
					}

					@Override
					public void onRequestFailed(NorneRaException exception)
					{
						if(listener != null)
						{
							savedError.set(exception);

							// When a failure is the last to finish, that failure is reported
							// directly; an earlier one waits in savedError.
							if(pendingRequests.decrementAndGet() == 0)
							{
								listener.onRequestFailed(exception);
							}
						}
					}
				})));
			}
		}

		return requests;
	}

	public Request registerUrl(final String url, RequestListener<Void> listener)
	{
		HttpRequestBuilder builder = new SimpleHttpRequestBuilder(errorHandlerManager)
		{
			public Void parseResponse(byte[] response) throws Throwable
			{
				return null;
			}

			@Override
			public HttpRequestParams build() throws Throwable
			{
				Validator.notNull(url, "Register url");

				return new HttpRequestParams(AppContext.get(), url);
			}

			@Override
			public Object convert(byte[] response) throws Throwable
			{
				return parseResponse(response);
			}
		};

		// No network check is made here before executing, unlike the collection variant.
		return Request.get(Communication.executeAsync(builder, listener));
	}

	public static List<Request> registerUrls(Context context, Collection<String> urls,
	                                         RequestListener<Void> listener)
	{
		return getInstance(context).registerUrlCollection(urls, listener);
	}

	public static Request requestBitmap(Context context, String url, RequestListener<Bitmap> listener)
	{
		// The url also serves as the cache path, with no token and no size limits.
		return getInstance(context).requestBitmap(url, listener, url, null, null);
	}

	public static Request requestBitmap(Context context, String url, RequestListener<Bitmap> listener, String cachePath,
	                                    AuthenticationToken token)
	{
		return getInstance(context).requestBitmap(url, listener, cachePath, token, null);
	}

	public static Request requestBitmap(Context context, String url, RequestListener<Bitmap> listener,
	                                    String cachePath, ImageRequest request)
	{
		return getInstance(context).requestBitmap(url, listener, cachePath, null, request);
	}

	public Request requestBitmap(final String url, RequestListener<Bitmap> listener, final String cachePath,
	                             final AuthenticationToken token, final ImageRequest request)
	{
		HttpRequestBuilder builder = new SimpleHttpRequestBuilder(errorHandlerManager)
		{
			@Override
			public HttpRequestParams build() throws Throwable
			{
				Validator.notNullNorEmpty(url, "url");

				// A token is validated only when present; getAuthenticationBuilder below likewise
				// adds authentication only in that case.
				if(token != null)
				{
					Validator.tokenAccess(token);
				}

				HttpRequestParams params = new HttpRequestParams(AppContext.get(), url);
				params.setHeaders(HttpUtils.getHeaderGroupForAnything());
				params.setCacheConfig(new CacheConfig(cachePath, CacheConfig.Type.DEFAULT));
				return params;
			}

			public Bitmap parseBitmap(byte[] response) throws Throwable
			{
				if(response == null)
				{
					throw new NorneRaAPIException("Null response for image request at url " + url);
				}

				Bitmap bitmap;

				// Without an ImageRequest the image is decoded with no target view and zero for
				// both limits; otherwise the view and maximum width and height come from the
				// request.
				if(request == null)
				{
					bitmap = ImageHelper.decode(response, null, 0, 0);
				}
				else
				{
					bitmap = ImageHelper.decode(response, request.getImageView(),
							request.getMaxWidth(), request.getMaxHeight());

				}

				// A null result or a bitmap of zero bytes becomes an API exception naming the url,
				// so an image that decodes to nothing is reported as a failure.
				if(bitmap == null || bitmap.getByteCount() == 0)
				{
					throw new NorneRaAPIException("The bitmap could not be decoded for url " + url);
				}

				return bitmap;
			}

			@Override
			public Object convert(byte[] response) throws Throwable
			{
				return parseBitmap(response);
			}

			@Override
			public AuthRequestBuilder<?> getAuthenticationBuilder()
			{
				return (token != null) ?
						Communication.getBaseAuthenticationBuilder(AppContext.get(), token) :
						null;
			}
		};

		// Bitmaps go through executeWithThreadLimit, while the other requests here use
		// executeAsync.
		return Request.get(Communication.executeWithThreadLimit(builder, listener));
	}

	public static Request requestHtml(Context context, String url, RequestListener<String> listener)
	{
		return getInstance(context).requestHtml(url, listener);
	}

	public Request requestHtml(final String url, RequestListener<String> listener)
	{
		HttpRequestBuilder builder = new SimpleHttpRequestBuilder(errorHandlerManager)
		{
			public String parseHtml(byte[] response) throws Throwable
			{
				// Decodes the whole body as UTF-8.
				return new String(response, "UTF-8");
			}

			@Override
			public HttpRequestParams build() throws Throwable
			{
				Validator.notNullNorEmpty(url, "url");

				HttpRequestParams params = new HttpRequestParams(AppContext.get(), url);
				params.setHeaders(HttpUtils.getHeaderGroupForHtml(AppContext.get()));
				// The url itself is the cache key here.
				params.setCacheConfig(new CacheConfig(url, CacheConfig.Type.DEFAULT));
				return params;
			}

			@Override
			public Object convert(byte[] response) throws Throwable
			{
				return parseHtml(response);
			}
		};

		return Request.get(Communication.executeAsync(builder, listener));
	}

	public static void reset()
	{
		// Drops the singleton so the next getInstance builds a new one and stores its context
		// again.
		instance = null;
	}
}
