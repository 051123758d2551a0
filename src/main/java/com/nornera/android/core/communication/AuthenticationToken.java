/*
 * Keeps an app id, secret, access token and token expiry in a versioned JSON model that can be
 * persisted. Setting the id and secret together resets the token and expiry and then saves. update
 * reads a token response, scales expires_in by 1000 and stamps tokenT1 with the current time, but
 * it does not save. Communication authenticates before a request when this token is empty.
 */
package com.nornera.android.core.communication;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.Environment;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.serialization.json.JsonableModel;
import com.nornera.android.core.serialization.json.PersistentJsonableModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthenticationToken extends PersistentJsonableModel {

  private static final String logTag = Logger.makeTag(AuthenticationToken.class);

  @JsonableModel.JsonField(key = "app_id")
  private String appId;

  @JsonableModel.JsonField(key = "app_secret")
  private String appSecret;

  @JsonableModel.JsonField(key = "access_token")
  private String token = "";

  /**
   * The default is 7000000, which resetExpiration and setAppIdAndSecret restore. update stores
   * expires_in times 1000, so 3600 becomes 3600000.
   */
  @JsonableModel.JsonField(key = "expires_in")
  private long tokenExpirationTime = 7000000;

  /**
   * Holds the time the token was obtained. update sets it to System.currentTimeMillis(), and
   * setAppIdAndSecret sets it to 1. It has no JSON key.
   */
  private long tokenT1 = 0;

  public AuthenticationToken(Context context, int currentVersion, String appId, String appSecret) {
    super(currentVersion);
    setAppIdAndSecret(context, appId, appSecret);
  }

  public AuthenticationToken(int currentVersion) {
    super(currentVersion);
  }

  private void resetExpiration() {
    this.tokenExpirationTime = 7000000;
  }

  public String getToken() {
    return token;
  }

  public long getTokenExpirationTime() {
    return tokenExpirationTime;
  }

  public long getTokenT1() {
    return tokenT1;
  }

  public String getClientId() {
    return appId;
  }

  /**
   * Only checks that credentials are present; whether a token exists is checked by
   * isTokenValueValid.
   */
  public boolean isValid() {
    return appId != null && appSecret != null;
  }

  public abstract String getAuthenticationUrl();

  public String getTokenKey() {
    return "access_token";
  }

  public String getSecret() {
    return appSecret;
  }

  @Override
  public synchronized boolean restore(Context context) {
    return super.restore(context);
  }

  @Override
  public boolean clear(Context context) {
    return super.clear(context);
  }

  /**
   * Does nothing unless both values are non-null. Otherwise it empties the token, so
   * isTokenValueValid becomes false, resets the expiry and saves.
   */
  public void setAppIdAndSecret(Context context, String appId, String secret) {
    if (appId != null && secret != null) {
      this.appId = appId;
      appSecret = secret;
      token = "";
      tokenExpirationTime = 7000000;
      tokenT1 = 1;
      save(context);
    }
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setTokenExpirationTime(long tokenExpirationTime) {
    this.tokenExpirationTime = tokenExpirationTime;
  }

  public void setTokenT1(long tokenT1) {
    this.tokenT1 = tokenT1;
  }

  public boolean isTokenValueValid() {
    return token != null && !token.isEmpty();
  }

  /**
   * A missing access_token keeps the old token, and a missing expires_in falls back to the
   * default. A JSON error is logged only in communication debug mode; fields assigned before the
   * error keep their new values, and tokenT1 is not stamped.
   */
  public void update(JSONObject obj) {
    try {
      if (obj.has("access_token")) {
        token = obj.getString("access_token");
      }
      if (obj.has("expires_in")) {
        tokenExpirationTime = obj.getLong("expires_in") * 1000;
      } else {
        resetExpiration();
      }
      tokenT1 = System.currentTimeMillis();
    } catch (JSONException e) {
      if (Environment.isCommunicationDebug()) {
        Log.w(logTag, "Authentication Error", e);
      }
    }
  }
}
