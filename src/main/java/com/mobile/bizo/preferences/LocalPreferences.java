/*
 * Wraps one named, app-private SharedPreferences file behind typed getters and setters. Each write
 * opens its own editor and calls apply(), so the change is visible to later reads at once while
 * the disk write runs in the background. MultiProvider keeps one instance per table name and sends
 * every read, write, remove and clear through it.
 */
package com.mobile.bizo.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalPreferences {

  private Context context;
  private String name;

  private SharedPreferences preferences;

  public LocalPreferences(Context context, String name) {
    this.context = context;
    this.name = name;
    // The file is opened once here and reused by every call. MODE_PRIVATE limits it to this app's
    // uid.
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  public void clear() {
    // Removes every key in this file in one edit. Other files opened under different names are not
    // touched.
    preferences.edit().clear().apply();
  }

  public boolean getBoolean(String key, boolean defValue) {
    return preferences.getBoolean(key, defValue);
  }

  /**
   * SharedPreferences returns defValue only when the key is absent. A key stored under another
   * type throws ClassCastException instead.
   */
  public int getInt(String key, int defValue) {
    return preferences.getInt(key, defValue);
  }

  public long getLong(String key, long defValue) {
    return preferences.getLong(key, defValue);
  }

  public String getString(String key, String defValue) {
    return preferences.getString(key, defValue);
  }


  public void remove(String key) {
    preferences.edit().remove(key).apply();

  }

  public void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  public void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();

  }

  public void putLong(String key, long value) {
    preferences.edit().putLong(key, value).apply();

  }

  public void putString(String key, String value) {
    preferences.edit().putString(key, value).apply();

  }
}
