package com.mobile.bizo.preferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MultiProvider extends ContentProvider {

  /**
   * These type codes serve both as buildUri selectors and as UriMatcher result codes. The same
   * number therefore picks the path word when a URI is built and the branch when delete, query or
   * update dispatches on it.
   */
  protected static final int TYPE_STRING = 0x01;
  protected static final int TYPE_INTEGER = 0x02;
  protected static final int TYPE_LONG = 0x03;
  protected static final int TYPE_BOOLEAN = 0x04;
  protected static final int TYPE_PREFS = 0x05;

  protected static final String KEY_COLUMN = "key";
  protected static final String VALUE_COLUMN = "value";

  /**
   * It is static, so it is built by the first onCreate in the process using that app's authority,
   * and later instances reuse it.
   */
  private static UriMatcher uriMatcher;

  /**
   * Maps a table name to its LocalPreferences, so each file is opened through getSharedPreferences
   * only once per provider instance.
   */
  private Map<String, LocalPreferences> preferenceCache = new HashMap<>();

  public static Uri buildUri(String packageName, String tableName, String key, int type) {
    final StringBuilder stringBuilder = new StringBuilder("content://");
    stringBuilder.append(toAuthority(packageName));

    String url = stringBuilder.toString();
    switch (type) {
      case TYPE_STRING:
        return Uri.parse(url + "/string/" + tableName + "/" + key);
      case TYPE_INTEGER:
        return Uri.parse(url + "/integer/" + tableName + "/" + key);
      case TYPE_LONG:
        return Uri.parse(url + "/long/" + tableName + "/" + key);
      case TYPE_BOOLEAN:
        return Uri.parse(url + "/boolean/" + tableName + "/" + key);
      case TYPE_PREFS:
        return Uri.parse(url + "/prefs/" + tableName + "/" + key);
      default:
        throw new IllegalStateException("Not Supported Type : " + type);
    }
  }

  public static String toAuthority(String packageName) {
    // Must match the authority that onCreate registers in the matcher, or none of the built URIs
    // will match.
    return packageName + ".MultiProvider";
  }

  public static String getAuthority(Context context) {
    String packageName = context.getApplicationInfo().packageName;
    return toAuthority(packageName);
  }

  /**
   * Builds a single-row cursor with the one column "value". RemotePreferences reads that column by
   * name.
   */
  private <T> MatrixCursor toCursor(T t) {
    MatrixCursor matrixCursor = new MatrixCursor(new String[]{VALUE_COLUMN}, 1);
    matrixCursor.newRow().add(t);
    return matrixCursor;
  }

  /**
   * Fills the cache on first use. Later calls for the same table return the same instance.
   */
  public LocalPreferences getPreferences(String tableName) {

    if (preferenceCache.containsKey(tableName)) {
      return preferenceCache.get(tableName);
    } else {
      LocalPreferences localPreferences = new LocalPreferences(getContext(), tableName);
      preferenceCache.put(tableName, localPreferences);
      return localPreferences;
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Path segment 1 is the table name for every pattern. The file is opened before the type is
    // checked, so an unmatched URI still creates a cache entry before the exception.
    LocalPreferences localPreferences = getPreferences(uri.getPathSegments().get(1));
    final int type = uriMatcher.match(uri);
    switch (type) {
      case TYPE_STRING:
      case TYPE_INTEGER:
      case TYPE_LONG:
      case TYPE_BOOLEAN:
        // All four typed paths remove the key the same way, so the type word in the URI does not
        // matter here. Segment 2 is the key.
        localPreferences.remove(uri.getPathSegments().get(2));
        break;
      case TYPE_PREFS:
        localPreferences.clear();
        break;
      default:
        throw new IllegalStateException(" unsupported uri : " + uri);
    }
    // Returns 0 whatever was removed or cleared.
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    return null;
  }

  @Override
  public boolean onCreate() {

    // Only the first onCreate builds the matcher. The "*" wildcards take one segment each, giving
    // table then key, and the prefs pattern takes only the table.
    if (uriMatcher == null) {
      final String authority = getAuthority(getContext());
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI(authority, "string/*/*", TYPE_STRING);
      uriMatcher.addURI(authority, "integer/*/*", TYPE_INTEGER);
      uriMatcher.addURI(authority, "long/*/*", TYPE_LONG);
      uriMatcher.addURI(authority, "boolean/*/*", TYPE_BOOLEAN);
      uriMatcher.addURI(authority, "prefs/*/", TYPE_PREFS);
    }
    return true;
  }

  /**
   * Returns a one-column cursor named "value". A missing key comes back as "" or -1, so the caller
   * cannot tell these apart from stored values equal to them. Unmatched types return null.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    LocalPreferences localPreferences = getPreferences(uri.getPathSegments().get(1));

    int type = uriMatcher.match(uri);
    switch (type) {
      case TYPE_STRING:
        return toCursor(localPreferences.getString(uri.getPathSegments().get(2), ""));
      case TYPE_INTEGER:
        return toCursor(localPreferences.getInt(uri.getPathSegments().get(2), -1));
      case TYPE_LONG:
        return toCursor(localPreferences.getLong(uri.getPathSegments().get(2), -1));
      case TYPE_BOOLEAN:
        boolean b=localPreferences.getBoolean(uri.getPathSegments().get(2), false);
        // Booleans travel as 1 or 0 because the caller reads the column with getInt; a missing key
        // reads true with a true default and travels as -1.
        return toCursor(b?1:localPreferences.getBoolean(uri.getPathSegments().get(2), true)?-1:0);
    }

    return null;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
    // Unlike delete and query, update reads the key from ContentValues. The key segment in the URI
    // is used only for matching.
    if (contentValues == null) {
      throw new IllegalArgumentException(" Content Values are null!");
    }
    LocalPreferences localPreferences = getPreferences(uri.getPathSegments().get(1));
    String key = contentValues.getAsString(KEY_COLUMN);

    int type = uriMatcher.match(uri);
    switch (type) {
      case TYPE_STRING:
        localPreferences.putString(key, contentValues.getAsString(VALUE_COLUMN));
        break;
      case TYPE_INTEGER:
        // getAsInteger, getAsLong and getAsBoolean return boxed values, so a missing value column
        // throws NullPointerException when it is unboxed for the put call.
        localPreferences.putInt(key, contentValues.getAsInteger(VALUE_COLUMN));
        break;
      case TYPE_LONG:
        localPreferences.putLong(key, contentValues.getAsLong(VALUE_COLUMN));
        break;
      case TYPE_BOOLEAN:
        localPreferences.putBoolean(key, contentValues.getAsBoolean(VALUE_COLUMN));
        break;
    }

    // An unmatched type writes nothing. The result is 0 either way.
    return 0;
  }


}
