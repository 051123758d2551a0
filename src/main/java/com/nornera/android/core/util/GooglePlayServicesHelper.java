/*
 * Wraps Google Play services checks so callers get plain fallback values instead of exceptions
 * when the library or service is missing. isGooglePlayServicesAvailable computes availability once
 * and caches it in a static field, and every other public method gates on it first. The
 * advertising-ID methods also check that AdvertisingIdClient can be loaded before calling it. The
 * synchronized methods share the class lock, so the availability check and the two advertising-ID
 * lookups run one at a time.
 */
package com.nornera.android.core.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nornera.android.core.log.DevLogger;

public final class GooglePlayServicesHelper
{
	private static Boolean available;

	/**
	 * Maps a ConnectionResult status code to text used only in the warning log; codes not listed
	 * fall through to "Unknown Code".
	 */
	private static String getStatusMessage( int statusCode )
	{
		String message;
		switch (statusCode)
		{
			case ConnectionResult.DEVELOPER_ERROR:
			{
				message = "Developer error";
				break;
			}
			case ConnectionResult.INTERNAL_ERROR:
			{
				message = "Internal Error";
				break;
			}
			case ConnectionResult.INVALID_ACCOUNT:
			{
				message = "Invalid Account";
				break;
			}
			case ConnectionResult.LICENSE_CHECK_FAILED:
			{
				message = "License check failed";
				break;
			}
			case ConnectionResult.NETWORK_ERROR:
			{
				message = "Network Error";
				break;
			}
			case ConnectionResult.RESOLUTION_REQUIRED:
			{
				message = "Resolution Required";
				break;
			}
			case ConnectionResult.SERVICE_DISABLED:
			{
				message = "Service Disabled";
				break;
			}
			case ConnectionResult.SERVICE_INVALID:
			{
				message = "Service Invalid";
				break;
			}
			case ConnectionResult.SERVICE_MISSING:
			{
				message = "Service Missing";
				break;
			}
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			{
				message = "Service Version Update Required";
				break;
			}
			case ConnectionResult.SIGN_IN_REQUIRED:
			{
				message = "Sign in Required";
				break;
			}
			case ConnectionResult.TIMEOUT:
			{
				message = "Timeout";
				break;
			}
			case ConnectionResult.CANCELED:
			{
				message = "Canceled";
				break;
			}
			case ConnectionResult.INTERRUPTED:
			{
				message = "Interrupted";
				break;
			}
			case ConnectionResult.API_UNAVAILABLE:
			{
				message = "API Unavailable";
				break;
			}
			case ConnectionResult.SIGN_IN_FAILED:
			{
				message = "Sign in Failed";
				break;
			}
			case ConnectionResult.SERVICE_UPDATING:
			{
				message = "Service Updating";
				break;
			}
			default:
			{
				message = "Unknown Code";
				break;
			}
		}

		return message;
	}

	/**
	 * Returns null when services or the class are unavailable, when the lookup throws, or when it
	 * yields no info. Failures are logged, not thrown.
	 */
	public static synchronized String getAdvertisingId( Context context )
	{
		String result = null;

		if (isAdvertisingIdClientClassAvailable(context))
		{
			try
			{
				AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

				if (advertisingIdInfo != null)
				{
					result = advertisingIdInfo.getId();
				}
			}
			catch (Exception e)
			{
				DevLogger.w("GooglePlayServices access error: Unable to obtain AdvertisingIdClient" +
						".getAdvertisingIdInfo()");
			}
		}

		return result;

	}

	/**
	 * Returns the library's compile-time version constant rather than a version read from the
	 * device, or -1 when services are unavailable.
	 */
	public static int getGooglePlayServicesVersion( Context context )
	{
		int version = -1;

		if (isGooglePlayServicesAvailable(context))
		{
			version = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
		}

		return version;
	}

	public static boolean isAdvertisingIdClientClassAvailable( Context context )
	{
		return	isGooglePlayServicesAvailable(context) &&
				DependencyHelper.isClassAvailable(
					"com.google.android.gms.ads.identifier.AdvertisingIdClient");
	}

	public static boolean isGeofenceClassAvailable( Context context )
	{
		return	isGooglePlayServicesAvailable(context) &&
				DependencyHelper.isClassAvailable("com.google.android.gms.location.Geofence");
	}

	public static synchronized boolean isGooglePlayServicesAvailable( Context context )
	{
		// The first call decides the result for the life of the process. A failure, including one
		// thrown by the thread check, is cached as false and never retried.
		if (available == null)
		{
			Integer statusCode = null;

			try
			{
				// Setting false before anything can throw keeps available non-null, so unboxing it
				// in the finally block and in the return cannot fail.
				available = false;

				Validator.notMainThread("GooglePlayServices isAvailable");

				// Checking the class by name first avoids touching GoogleApiAvailability when the
				// dependency is absent. In that case statusCode stays null, which selects the
				// missing-dependency warning below.
				if (DependencyHelper.isClassAvailable(
						"com.google.android.gms.common.GoogleApiAvailability"))
				{
					statusCode = GoogleApiAvailability.getInstance()
							.isGooglePlayServicesAvailable(context);
					available = statusCode == ConnectionResult.SUCCESS;
				}
			}
			catch (Exception e)
			{
				available = false;
			}
			finally
			{
				if (!available)
				{
					if (statusCode != null)
					{
						String errorMessage = getStatusMessage(statusCode);
						DevLogger.w("GooglePlayServices access error. GooglePlayServices " +
								"isAvailable returned error code: " + statusCode + " (" +
								errorMessage + ")");
					}
					else
					{
						DevLogger.w("GooglePlayServices access error. Did you add the " +
								"'com.google.android.gms:play-services' dependency?");
					}
				}
			}
		}

		return available;
	}

	/**
	 * Returns false whenever the info cannot be obtained, following the same fallbacks as
	 * getAdvertisingId.
	 */
	public static synchronized boolean isLimitAdTrackingEnabled( Context context )
	{
		boolean result = false;

		if (isAdvertisingIdClientClassAvailable(context))
		{
			try
			{
				AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

				if (advertisingIdInfo != null)
				{
					result = advertisingIdInfo.isLimitAdTrackingEnabled();
				}
			}
			catch (Exception e)
			{
				DevLogger.w("GooglePlayServices access error: Unable to obtain AdvertisingIdClient" +
						".getAdvertisingIdInfo()");
			}
		}

		return result;
	}
}
