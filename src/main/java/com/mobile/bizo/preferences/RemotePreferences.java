/*
 * Client-side counterpart of MultiProvider that reads and writes another package's (or this
 * package's) preference table through the ContentResolver. Each call builds a typed URI with
 * MultiProvider.buildUri. Reads turn the provider's one-column cursor back into a value, and map
 * the provider's "missing" markers ("" for strings, -1 for numbers and booleans) and an absent
 * cursor to the caller's default. Writes send the key and value in ContentValues through update.
 */
package com.mobile.bizo.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class RemotePreferences {

  private String prefsName;
  private Context context;
  private String packageName;

  public RemotePreferences(Context context, String packageName, String prefsName) {
    this.context = context;
    this.prefsName = prefsName;
    this.packageName = packageName;
  }

  public RemotePreferences(Context context, String prefsName) {
    // Defaults the target package to this app's own, so the URIs address this app's own
    // MultiProvider authority.
    this(context, context.getApplicationInfo().packageName, prefsName);
  }

  public void clear() {
    // The key is empty and the type is TYPE_PREFS. The provider answers this with clear() on the
    // whole table, not with a single remove.
    final Uri uri = MultiProvider.buildUri(packageName, prefsName, "", MultiProvider.TYPE_PREFS);
    context.getContentResolver().delete(uri, null, null);
  }

  public boolean readBoolean(String key, boolean defValue) {
    // The provider sends booleans as 1 or 0, so the default is put in the same form to share the
    // final comparison.
    int defValueInt = defValue ? 1 : 0;
    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_BOOLEAN);
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    int value;
    if (cursor != null && cursor.moveToFirst()) {
      value = cursor.getInt(cursor.getColumnIndexOrThrow(MultiProvider.VALUE_COLUMN));
      // -1 is the provider's "missing" marker, as in readInt.
      value = value == -1 ? defValueInt : value;

      cursor.close();
    } else {
      value = defValueInt;
    }
    // Only 1 reads as true. A default of false gives 0, which reads as false.
    return value == 1;
  }

  public int readInt(String key, int defValue) {
    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_INTEGER);
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      int value = cursor.getInt(cursor.getColumnIndexOrThrow(MultiProvider.VALUE_COLUMN));
      // Example: after writeInt("k", -1), readInt("k", 7) returns 7, because a stored -1 cannot be
      // told apart from a missing key.
      value = value == -1 ? defValue : value;

      cursor.close();
      return value;
    }

    // Reached when the resolver returns null (for example, when the provider has no match) or the
    // cursor has no row.
    return defValue;
  }

  public long readLong(String key, long defValue) {
    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_LONG);
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor != null && cursor.moveToFirst()) {

      long value = cursor.getLong(cursor.getColumnIndexOrThrow(MultiProvider.VALUE_COLUMN));
      value = value == -1 ? defValue : value;

      cursor.close();
      return value;
    }

    return defValue;
  }

  public String readString(String key, String defValue) {
    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_STRING);
    final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      String value = cursor.getString(cursor.getColumnIndexOrThrow(MultiProvider.VALUE_COLUMN));
      // A stored empty string is treated as missing and replaced by defValue.
      value = value.equals("") ? defValue : value;

      cursor.close();
      return value;
    }

    return defValue;
  }

  public void remove(String key) {

    // The provider removes the key the same way for every typed path, so the integer URI removes a
    // key of any type.
    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_INTEGER);
    context.getContentResolver().delete(uri, null, null);
  }

  public void writeBoolean(String key, boolean value) {

    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_BOOLEAN);
    final ContentValues contentValues = new ContentValues();
    contentValues.put(MultiProvider.KEY_COLUMN, key);
    // The value is stored as a Boolean, which the provider reads back with getAsBoolean.
    contentValues.put(MultiProvider.VALUE_COLUMN, value);
    context.getContentResolver().update(uri, contentValues, null, null);
  }

  public void writeInt(String key, int value) {

    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_INTEGER);
    final ContentValues contentValues = new ContentValues();
    contentValues.put(MultiProvider.KEY_COLUMN, key);
    contentValues.put(MultiProvider.VALUE_COLUMN, value);
    context.getContentResolver().update(uri, contentValues, null, null);
  }

  public void writeLong(String key, long value) {

    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_LONG);
    final ContentValues contentValues = new ContentValues();
    contentValues.put(MultiProvider.KEY_COLUMN, key);
    contentValues.put(MultiProvider.VALUE_COLUMN, value);
    context.getContentResolver().update(uri, contentValues, null, null);
  }

  public void writeString(String key, String value) {

    final Uri uri = MultiProvider.buildUri(packageName, prefsName, key, MultiProvider.TYPE_STRING);
    final ContentValues contentValues = new ContentValues();
    contentValues.put(MultiProvider.KEY_COLUMN, key);
    contentValues.put(MultiProvider.VALUE_COLUMN, value);
    context.getContentResolver().update(uri, contentValues, null, null);
  }
}
