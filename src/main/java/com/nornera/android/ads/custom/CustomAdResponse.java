package com.nornera.android.ads.custom;

import android.content.Context;

import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.core.AdTrackerData;
import com.nornera.android.ads.core.AdsConfig;
import com.nornera.android.ads.private_.CustomAd;
import com.nornera.android.ads.private_.VisualizationManager;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a ad response for a custom ad. Use this object to interact
 * with the received custom ad.
 */
public final class CustomAdResponse
{
  /**
   * Tag used when reporting click failures to the critical error manager.
   */
  private static final String TAG = Logger.makeTag(CustomAdResponse.class);

  private final VisualizationManager mVisualizationManager;
  private final CustomAd mCustomAd;

  /**
   * Package-private so that only the manager creates responses; the visualization manager is bound
   * to the same ad for impressions.
   */
  CustomAdResponse(CustomAd customAd)
  {
    this.mVisualizationManager = new VisualizationManager(customAd);
    this.mCustomAd = customAd;
  }

  /**
   * Returns a boolean field value for the given key from the custom ad. If the ad does not
   * have a boolean field on the given key or if it does not exists this method returns the
   * default value passed as a parameter.
   *
   * @param key the key for the boolean field resource to be retrieved
   * @param defaultValue a default value to be returned in case the field is not found
   * @return the boolean field value for the given key
   */
  public boolean getBooleanField(String key, boolean defaultValue)
  {
    // Every typed getter reads the same custom-fields JSON object, so a missing key or a value of
    // the wrong type gives the default and never throws.
    return mCustomAd.getCustomFields().optBoolean(key, defaultValue);
  }

  /**
   * Returns the custom fields from the custom ad.
   *
   * @return the custom fields from the custom ad
   */
  public JSONObject getCustomFields()
  {
    // This returns the ad's own object, so changes made by the caller are seen by the typed
    // getters too.
    return mCustomAd.getCustomFields();
  }

  /**
   * Returns a double field value for the given key from the custom ad. If the ad does not
   * have a double field on the given key or if it does not exists this method returns the
   * default value passed as a parameter.
   *
   * @param key the key for the double field resource to be retrieved
   * @param defaultValue a default value to be returned in case the field is not found
   * @return the double field value for the given key
   */
  public double getDoubleField(String key, double defaultValue)
  {
    // org.json coerces numeric strings, so a value of "2.5" comes back as 2.5.
    return mCustomAd.getCustomFields().optDouble(key, defaultValue);
  }

  /**
   * Returns a resource object for the given key from the custom ad. If the ad does not have
   * a resource for the given key than it returns null.
   *
   * @param key the key for the resource to be retrieved
   * @return the resource object for a given key or null if it's not found
   */
  public Object getField(String key)
  {
    // A missing key gives null; a JSON null comes back as JSONObject.NULL, not null.
    return mCustomAd.getCustomFields().opt(key);
  }

  /**
   * Returns a int field value for the given key from the custom ad. If the ad does not
   * have a int field on the given key or if it does not exists this method returns the
   * default value passed as a parameter.
   *
   * @param key the key for the int field resource to be retrieved
   * @param defaultValue a default value to be returned in case the field is not found
   * @return the int field value for the given key
   */
  public int getIntField(String key, int defaultValue)
  {
    // Non-integer numbers are truncated by org.json, so 3.9 becomes 3.
    return mCustomAd.getCustomFields().optInt(key, defaultValue);
  }

  /**
   * Returns a JSONArray for a given key from the ad. If the field for the given key does
   * not exists this method returns null.
   *
   * @param key the key of the resource to be returned
   * @return an array for the given key or null in case it's not found
   */
  public JSONArray getJSONArrayField(String key)
  {
    // Returns null when the value exists but is not an array.
    return mCustomAd.getCustomFields().optJSONArray(key);
  }

  /**
   * Returns a JSONObject for a given key from the ad. If the field for the given key does
   * not exists this method returns null.
   *
   * @param key the key of the resource to be returned
   * @return an object for the given key or null in case it's not found
   */
  public JSONObject getJSONObjectField(String key)
  {
    return mCustomAd.getCustomFields().optJSONObject(key);
  }

  /**
   * Returns a long field value for the given key from the custom ad. If the ad does not
   * have a long field on the given key or if it does not exists this method returns the
   * default value passed as a parameter.
   *
   * @param key the key for the long field resource to be retrieved
   * @param defaultValue a default value to be returned in case the field is not found
   * @return the long field value for the given key
   */
  public long getLongField(String key, long defaultValue)
  {
    // Large values parsed through double can lose precision beyond 2^53.
    return mCustomAd.getCustomFields().optLong(key, defaultValue);
  }

  /**
   * Returns the URL for the primary image showed in the custom ad.
   *
   * @return URL for the ad's primary image
   */
  public String getPrimaryImageUrl()
  {
    return mCustomAd.getPrimaryImageUrl();
  }

  /**
   * Returns the URL for the secondary image showed in the custom ad.
   *
   * @return URL for the ad's secondary image
   */
  public String getSecondaryImageUrl()
  {
    return mCustomAd.getSecondaryImageUrl();
  }

  /**
   * Returns the field from the custom ad resources as a String. If the field does not
   * exists it returns the default value passed as a parameter.
   *
   * @param key the key for the string field of the resource to be returned
   * @param defaultValue a default value to be returned in case the field is not found
   * @return the string of the given field in the resources for a given key or the default value
   */
  public String getStringField(String key, String defaultValue)
  {
    // A JSON null value yields the string "null" rather than the default under org.json rules.
    return mCustomAd.getCustomFields().optString(key, defaultValue);
  }

  /**
   * Manages a click on the custom ad.
   *
   * @param context the context that will be used to handle the click event
   * @return true if the click was successfully handled, false in case of errors
   */
  public boolean performClick(Context context)
  {
    boolean result;
    // Throwable is caught so that any failure while handling a click reaches the caller as false
    // instead of crashing the host app.
    try
    {
      // The tracker data gets an empty string as its second argument.
      AdTrackerData adTrackerData = AdTrackerData
          .create(mCustomAd, "");
      result = AdActivity.startActivityToManageAdClick(context, mCustomAd, adTrackerData);
    }
    catch (Throwable e)
    {
      // Reporting depends on the critical error setting, and the method still returns false
      // afterwards.
      CriticalErrorManager.notifyError(TAG, e, AdsConfig.Settings.criticalErrorSetting);
      result = false;
    }
    return result;
  }

  /**
   * Manages the impression on the custom ad.
   *
   * @param context the context that will be used to handle the impression event
   */
  public void registerImpression(Context context)
  {
    // Impression tracking is delegated entirely; any repeat-call handling lives in the
    // visualization manager.
    mVisualizationManager.registerImpression(context);
  }
}
