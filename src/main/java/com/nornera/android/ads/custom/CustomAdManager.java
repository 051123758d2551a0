package com.nornera.android.ads.custom;

import android.content.Context;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.core.AdRequestCallback;
import com.nornera.android.ads.core.AdRequestExecutor;
import com.nornera.android.ads.core.AdsConfig;
import com.nornera.android.ads.private_.AdRequestWrapper;
import com.nornera.android.ads.private_.CustomAd;
import com.nornera.android.ads.profile.UserProfile;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

/**
 * Manages custom ad-requests.
 */
public class CustomAdManager
{
  /**
   * Static-only entry point; the private constructor keeps it from being instantiated.
   */
  private CustomAdManager()
  {
  }

  //
  // private methods
  //
  private static boolean checkForErrorsBeforeRequesting(final RequestListener listener)
  {
    // Only the SDK-version check can stop a request here; on failure the listener still hears
    // about it asynchronously on the main thread.
    boolean requestAd = true;
    if (!Validator.isValidSDKVersion())
    {
      DevLogger.w("Request ad failed. Unsupported Android SDK version.");
      notifyAdError(listener, AdError.INVALID_SDK_VERSION);
      requestAd = false;
    }
    return requestAd;
  }

  private static void notifyAdError(final RequestListener listener, final AdError adError)
  {
    // Errors are always delivered on the main thread, even when raised on the caller's thread, so
    // listeners may touch views directly.
    ThreadPool.executeInMain(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onAdError(adError);
      }
    });
  }

  //
  // public methods
  //

  public static void requestAd(Context context, AdRequest adRequest, final RequestListener listener)
  {
    if (checkForErrorsBeforeRequesting(listener))
    {
      // A null request is allowed and logs without details.
      DevLogger.i("Requesting CustomAd" + (adRequest != null ? ". " + adRequest : ""));

      // The request is wrapped as a custom ad type; 7 is passed through as given.
      AdRequestWrapper adRequestWrapper =
          new AdRequestWrapper(AdType.CUSTOM, adRequest, 7);

      AdRequestExecutor.execute(new AdRequestCallback<CustomAd, Void>(context, adRequestWrapper)
      {
        @Override
        public void onError(AdError adError)
        {
          DevLogger.w("CustomAd request has failed with error: " + adError);
          notifyAdError(listener, adError);
        }

        @Override
        public void onSuccess(final CustomAd ad)
        {
          DevLogger.i("CustomAd received");
          // The response is built on the callback thread, and only the listener call is posted to
          // the main thread.
          final CustomAdResponse response = new CustomAdResponse(ad);

          ThreadPool.executeInMain(new Runnable()
          {
            @Override
            public void run()
            {
              listener.onAdReceived(response);
            }
          });
        }
      });
    }
  }

  /**
   * Requests for a custom ad.
   *
   * @param context context
   * @param listener listener that will be notified of the ad request result
   */
  public static void requestAd(Context context, RequestListener listener)
  {
    // The request stays null unless the profile setting is valid, so no user profile is sent
    // otherwise.
    AdRequest adRequest = null;

    if (AdsConfig.Settings.profileSetting.isValid())
    {
      adRequest = new AdRequest();
      adRequest.setUserProfile(UserProfile.getSavedProfile(context));
    }

    requestAd(context, adRequest, listener);
  }

  /**
   * Interface that will be called when the ad request is completed.
   */
  public interface RequestListener
  {
    /**
     * Called when a custom ad was received.
     *
     * @param adResponse the custom ad response
     */
    void onAdReceived(CustomAdResponse adResponse);

    /**
     * Called when an error occurs while requesting a custom ad.
     *
     * @param error error that occurred during the request
     */
    void onAdError(AdError error);
  }
}
