/*
 * Holds a persisted client id, serialized under the "app_id" key through the persistent JSON base
 * model at version 0. One constructor restores the stored value, and the other sets a new value
 * and saves it. The upgrade and downgrade hooks do nothing.
 */
package com.nornera.android.core.communication;

import android.content.Context;

import com.nornera.android.core.serialization.json.JsonableModel;
import com.nornera.android.core.serialization.json.PersistentJsonableModel;

public abstract class AuthenticationId extends PersistentJsonableModel {

  @JsonableModel.JsonField(key = "app_id")
  private String clientId;

  public AuthenticationId(Context context) {
    super(0);
    restore(context);
  }

  public AuthenticationId(Context context, String id) {
    super(0);
    clientId = id;
    save(context);
  }

  @Override
  protected void onDowngrade(int oldVersion, String data) {

  }

  @Override protected void onUpgrade(int oldVersion, String data) {

  }

  @Override
  public synchronized boolean restore(Context context) {
    return super.restore(context);
  }

  @Override
  public boolean clear(Context context) {
    return super.clear(context);
  }

  public String getClientId() {
    return clientId;
  }

  /**
   * A null id is ignored, so the current value and the saved state stay unchanged.
   */
  public void setClientId(Context context, String id) {
    if (id != null) {
      clientId = id;
      save(context);
    }
  }
}
