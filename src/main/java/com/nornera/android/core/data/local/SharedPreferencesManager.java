/*
 * Keeps many named groups of key-value pairs inside one private SharedPreferences file, each group
 * stored as a single encoded string under its own name. A process-wide singleton hands out Entry
 * objects and keeps them in an in-memory map. An Entry holds its values in a concurrent map,
 * changes through put and remove, and reaches storage only when commit encodes the whole map with
 * EntryCodec and writes it under the entry's key. When a group is missing from the shared file but
 * a separate preferences file of the same name exists, its contents are copied into a new entry,
 * committed, and the separate file is deleted. reset wipes the shared file and drops the
 * singleton.
 */
package com.nornera.android.core.data.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.Validator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SharedPreferencesManager
{
    private static final String TAG = Logger.makeTag(SharedPreferencesManager.class);

    // Instance
    SharedPreferences preferences;
    /**
     * Cache of the entries handed out by getEntry, keyed by entry name. Repeated calls return the
     * same Entry object, so callers see each other's uncommitted puts.
     */
    private ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    private Context context;

    /**
     * Created lazily by getInstance and set back to null by reset; the next getInstance after a
     * reset builds a fresh manager.
     */
    private static SharedPreferencesManager instance;

    ///////////////////////
	// Helper functions
	///////////////////////
    static boolean fileExists(String key, String packageName)
    {
        // A file named key.xml in this package's shared_prefs directory is what getEntry treats as
        // a group still kept in its own preferences file.
        return new File(String.format("/data/data/%s/shared_prefs/%s.xml", packageName, key)).exists();
    }

    private static void deletePreferencesFile(String key, String packageName)
    {
        String path = String.format("/data/data/%s/shared_prefs/%s.xml", packageName, key);

        File file = new File(path);

        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Commits the values in the provided editor. If the current thread is the main thread, performs
     * an asynchronous commit. If not, performs a synchronous one.
     * @param editor the editor to operate
     * @return True if the operation succeeded
     */
    private static boolean commitEditor(SharedPreferences.Editor editor)
    {
        // apply writes asynchronously and returns nothing, so on the main thread true is returned
        // without knowing whether the disk write succeeded. Off the main thread, commit blocks and
        // returns the actual outcome.
        if (Validator.isMainThread())
        {
            editor.apply();
            return true;
        }
        else
        {

            return editor.commit();
        }
    }

    private SharedPreferencesManager(Context context)
    {
        this.context = context.getApplicationContext();
        // Every entry is stored in this one file, each under its own name as the key.
        preferences = context.getSharedPreferences("SDK_SHARED_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. The context passed on
     * later calls is ignored.
     */
    public static synchronized SharedPreferencesManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SharedPreferencesManager(context);
        }

        return instance;
    }

    /**
     * Resets the manager causing cache to be reseted to a quiescent state
     * and the shared preferences to be in it's initial state, as though the
     * application was just installed.
     */
    @SuppressLint("CommitPrefEdits")
    // Suppressed because of the commitEditor call on the preferences editor
    public static void reset(Context context)
    {
        if (instance != null)
        {
            // Empties the entry cache, clears every key in the shared file, deletes its XML file
            // and drops the instance. Entry objects that callers still hold keep their old editor
            // and values.
            instance.clearCache();

            SharedPreferences.Editor defaultPrefsEditor = instance.preferences.edit();
            commitEditor(defaultPrefsEditor.clear());

            deletePreferencesFile("SDK_SHARED_PREFERENCES", context.getPackageName());

            instance = null;
        }
    }

    /**
     * Creates an entry with cache based on original shared preferences.
     * @param originalPreferences The original preference to be "inserted" in cache
     */
    @SuppressLint("CommitPrefEdits")
    Entry createEntry(SharedPreferences originalPreferences, String key)
    {
        // Copies every non-null key/value pair from the separate file into a new map. Values keep
        // their stored types, such as Integer or Boolean, until the entry is committed and later
        // decoded, when they come back as Strings.
        ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
        Object value;
        String str_key;

        for (Map.Entry<String, ?> property : originalPreferences.getAll().entrySet())
        {
            str_key = property.getKey();
            value = property.getValue();

            if ((str_key != null) && (value != null))
            {
                cache.put(str_key, value);
            }
        }

        // The entry gets an editor on the manager's shared file, not on originalPreferences, so
        // its commit writes the copied values into the shared file under key.
        return new Entry(key, preferences.edit(), cache);
    }

    void clearCache()
    {
        entries = new ConcurrentHashMap<>();
    }

    /**
	 * Get an entry by name, migrating it from its own preferences file if needed.
	 * @param entryName the entry's name
	 * @return the entry with the given name
	 */
    @SuppressLint("CommitPrefEdits")
    // Suppressed because of the commitEditor call on the preferences editor
    public Entry getEntry(String entryName)
    {
        // Lookup order is the in-memory cache, then the encoded string saved in the shared file
        // under entryName, then a separate preferences file named entryName, and finally a new
        // empty entry. A null name, or a saved string that fails to decode, returns null. Every
        // entry found or created here is put into the cache.
        Entry entry = null;

        if (entryName != null)
        {
            // first trying to get the entry from the saved entries cache has priority
            entry = entries.get(entryName);

            if (entry == null)
            {
                // maybe it is in the entries preference
                String preferenceJSON = preferences.getString(entryName, null);

                if (preferenceJSON != null)
                {
                    // The decoded values are all Strings, which is why every Entry getter accepts
                    // a String and parses it.
                    ConcurrentHashMap<String, Object> cache = EntryCodec.decodeMap(preferenceJSON);

                    if (cache != null)
                    {
                        entry = new Entry(entryName, preferences.edit(), cache);
                        entries.put(entryName, entry);
                    }
                }
                else
                {
                    // if it's not, then we search the original storage, where it could have been
                    // if it exists, we migrate to the saved entries in this object and delete
                    // the original
                    if (fileExists(entryName, context.getPackageName()))
                    {
                        SharedPreferences originalPreferences = context.getSharedPreferences(entryName,
                                Context.MODE_PRIVATE);

                        entry = createEntry(originalPreferences, entryName);
                        entries.put(entryName, entry);

                        // The separate file is cleared and deleted only after the copy is
                        // committed. If the commit fails, the entry stays cached and the original
                        // file stays on disk, so the next fresh manager retries the migration.
                        if (entry.commit())
                        {
                            // the entry was saved now it's safe to remove original
                            commitEditor(originalPreferences.edit().clear());

                            deletePreferencesFile(entryName, context.getPackageName());
                        }
                    }
                    else
                    {
                        // it's not in the entry store, nor in the original storage, so we have an
                        // empty entry
                        entry = new Entry(entryName, preferences.edit());
                        entries.put(entryName, entry);
                    }
                }
            }
            else
            {
                // this can happen if the original storage was reached but not deleted.
                // now we delete the original storage if it exists
                deletePreferencesFile(entryName, context.getPackageName());
            }
        }

        return entry;
    }

	// //////////////////////
	// Auxiliary class
	// //////////////////////
    public static class Entry
    {
        /**
         * Editor on the shared file. commit puts the whole encoded map under key through it, and
         * clear removes that key through it.
         */
        private SharedPreferences.Editor editor;
        /**
         * Working copy of the group's values; put and remove change only this map until commit.
         */
        private ConcurrentHashMap<String, Object> values;
        /**
         * Name of the group, which is also the key of its encoded string in the shared file.
         */
        private String key;

        public Entry(String key, SharedPreferences.Editor editor)
        {
            this.key = key;
            this.editor = editor;
            this.values = new ConcurrentHashMap<>();
        }

        public Entry(String key, SharedPreferences.Editor editor, ConcurrentHashMap<String, Object> values)
        {
            this.key = key;
            this.editor = editor;
            this.values = values;
        }

        /**
         * Empties the in-memory values and removes the stored string. Returns false when the entry
         * has no editor or the write fails.
         */
        public boolean clear()
        {
            boolean succeeded = false;

            values.clear();

            if (editor != null)
            {
                editor.remove(key);

                succeeded = commitEditor(editor);
            }

            return succeeded;
        }

        public boolean commit()
        {
            boolean ret = false;

            // The whole map is encoded on every commit, so all values of the group are rewritten,
            // not just the changed ones. If encoding fails, nothing is written and false is
            // returned.
            final String encoded = EntryCodec.encodeMap(values);

            if (encoded != null)
            {
                editor.putString(key, encoded);
                ret = commitEditor(editor);
            }

            return ret;
        }

        public boolean contains(String key)
        {
            return (values != null) // not sure if this is possible in any way
                    && values.containsKey(key);
        }

        /**
         * Values read back from storage are Strings and are parsed; values put since loading are
         * still boxed and are unboxed by the cast. Boolean.parseBoolean gives true only for the
         * text "true", ignoring case, so any other stored text reads as false.
         */
        public boolean getBoolean(String key)
        {
            boolean ret = false;

            if (key != null)
            {
                Object obj = values.get(key);

                if (obj instanceof String)
                {
                    ret = Boolean.parseBoolean((String) obj);
                }
                else
                {
                    ret = (boolean) obj;
                }

            }

            return ret;
        }

        /**
         * Returns defaultValue when key is null or absent; otherwise applies the same
         * String-or-boxed rule as getBoolean(String).
         */
        public boolean getBoolean(String key, boolean defaultValue)
        {
            boolean ret = defaultValue;

            if (key != null)
            {
                final Object obj = values.get(key);
                if (obj != null)
                {
                    if (obj instanceof String)
                    {
                        ret = Boolean.parseBoolean((String) obj);
                    }
                    else
                    {
                        ret = (boolean) obj;
                    }
                }
            }

            return ret;
        }

        /**
         * Text is parsed with Double.parseDouble, which throws NumberFormatException on text that
         * is not a number. A boxed value is unboxed by the cast.
         */
        public double getDouble(String key)
        {
            double ret = 0;

            if (key != null)
            {
                Object obj = values.get(key);

                if (obj instanceof String)
                {
                    ret = Double.parseDouble((String) values.get(key));
                }
                else
                {
                    ret = (double) obj;
                }

            }

            return ret;
        }

        public double getDouble(String key, double defaultValue)
        {
            double ret = defaultValue;

            if (key != null)
            {
                Object obj = values.get(key);

                if (obj != null)
                {
                    if (obj instanceof String)
                    {
                        ret = Double.parseDouble((String) obj);
                    }
                    else
                    {
                        ret = (double) obj;
                    }
                }
            }

            return ret;
        }

        /**
         * Stored text such as "1.5" is parsed; a value put as a float is unboxed from its Float.
         */
        public float getFloat(String key, float defaultValue)
        {
            float ret = defaultValue;

            if (key != null)
            {
                final Object obj = values.get(key);
                if (obj != null)
                {
                    if (obj instanceof String)
                    {
                        ret = Float.parseFloat((String) obj);
                    }
                    else
                    {
                        ret = (float) obj;
                    }
                }
            }

            return ret;
        }

        /**
         * Text such as "42" is parsed with Integer.parseInt, which throws on text that is not a
         * number or lies outside int range.
         */
        public int getInt(final String key)
        {
            int ret = 0;

            if (key != null)
            {
                final Object obj = values.get(key);

                if (obj instanceof String)
                {
                    ret = Integer.parseInt((String) obj);
                }
                else
                {
                    ret = (int) obj;
                }

            }

            return ret;
        }

        public int getInt(String key, int defaultValue)
        {
            int ret = defaultValue;

            if (key != null)
            {
                final Object obj = values.get(key);

                if (obj != null)
                {
                    if (obj instanceof String)
                    {
                        ret = Integer.parseInt((String) obj);
                    }
                    else
                    {
                        ret = (int) obj;
                    }
                }

            }

            return ret;
        }

        public String getKey()
        {
            return this.key;
        }

        /**
         * Same String-or-boxed rule as getInt, using Long.parseLong for text.
         */
        public long getLong(String key)
        {
            long ret = 0;

            if (key != null)
            {
                final Object obj = values.get(key);

                if (obj instanceof String)
                {
                    ret = Long.parseLong((String) obj);
                }
                else
                {
                    ret = (long) obj;
                }

            }

            return ret;
        }

        public long getLong(String key, long defaultValue)
        {
            long ret = defaultValue;

            if (key != null)
            {
                final Object obj = values.get(key);

                if (obj != null)
                {
                    if (obj instanceof String)
                    {
                        ret = Long.parseLong((String)obj);
                    }
                    else
                    {
                        ret = (long) obj;
                    }
                }
            }

            return ret;
        }

        /**
         * A non-null value must already be a String, because it is cast, not converted.
         */
        public String getString(String key)
        {
            String ret = null;

            if (key != null)
            {
                ret = (String) values.get(key);
            }

            return ret;
        }

        public String getString(String key, String defaultValue)
        {
            String ret = defaultValue;

            if (key != null)
            {
                Object obj = values.get(key);
                if (obj != null)
                {
                    ret = (String) obj;
                }
            }

            return ret;
        }

        /**
         * Reads the raw set text stored by put(String, Set) and decodes it. A null key gives null.
         */
        Set<String> parseStringSet(String key)
        {
            return key == null ? null : (EntryCodec.decodeSet((String) values.get(key)));
        }

        public Set<String> getStringSet(String key, Set<String> defaultValue)
        {
            Set<String> ret = defaultValue;

            if (key != null)
            {
                final Object obj = values.get(key);

                // Only String values are decoded as sets; any other stored type leaves
                // defaultValue. decodeSet can return null on a decoding failure, so the result may
                // be null even when the key exists.
                if (obj != null && obj instanceof String)
                {
                    ret = parseStringSet(key);
                }
            }

            return ret;
        }

        public boolean isEmpty()
        {
            return (values.size() == 0);
        }

        /**
         * Each put changes only the in-memory map and returns this for chaining. Nothing reaches
         * storage until commit.
         */
        public Entry put(String key, double value)
        {
            if (key != null)
            {
                values.put(key, value);
            }
            return this;
        }

        public Entry put(String key, float value)
        {
            if (key != null)
            {
                values.put(key, value);
            }
            return this;
        }

        public Entry put(String key, int value)
        {
            if (key != null)
            {
                values.put(key, value);
            }
            return this;
        }

        public Entry put(String key, long value)
        {
            if (key != null)
            {
                values.put(key, value);
            }
            return this;
        }

        /**
         * A null value is ignored and does not remove the key; remove does that.
         */
        public Entry put(String key, String value)
        {
            if (key != null && value != null)
            {
                values.put(key, value);
            }
            return this;
        }

        /**
         * <p>
         * Since sets are not stored directly, the given {@link Set} is serialized to a (JSON like) string:
         * {"ABC","DEF","GHI"}
         * </p>
         * The elements are URL-encoded during serialization, and decoded during deserialization.
         * @return this entry
         */
        public Entry put(String key, Set<String> value)
        {
            // The set is kept as its encoded text, for example {"a","b",}. After a reload, this
            // value is a String that getStringSet decodes.
            if (key != null && value != null)
            {
                final String encoded = EntryCodec.encodeSet(value);
                values.put(key, encoded);
            }
            return this;
        }

        public Entry put(String key, boolean value)
        {
            if (key != null)
            {
                values.put(key, value);
            }
            return this;
        }

        /**
         * Removes the key from the map only; the stored copy still holds it until commit rewrites
         * the group.
         */
        public Entry remove(String key)
        {
            if (key != null)
            {
                values.remove(key);
            }
            return this;
        }

    }

    /**
     * Turns an entry's map into one string and back again. The map form is key:value; pairs, with
     * each key and each String value URL-encoded and String values wrapped in double quotes. URL
     * encoding escapes ':', ';', ',' and '"', so these characters can act as separators.
     */
    static class EntryCodec
    {
        private static final String TAG = Logger.makeTag(EntryCodec.class);

        // encoders

        static String encodeSet(final Set<String> stringSet)
        {
            // Produces {"e1","e2",} with a comma after every element, the last one included. For
            // example, {"a,b"} becomes {"a%2Cb",} because the comma inside the element is
            // URL-encoded.
            String ret = null;
            if (stringSet != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                for (String s : stringSet)
                {
                    try
                    {
                        if (s == null)
                        {
                            // StringBuilder.append with a null String appends the four letters
                            // null, which decodeSet reads back as a null element.
                            sb.append((String) null).append(",");
                        }
                        else
                        {
                            sb.append('"').append(URLEncoder.encode(s, "UTF-8")).append('"').append(",");
                        }
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // the element is skipped
                    }
                }
                // An empty set yields {}.
                ret = sb.append("}").toString();
            }
            return ret;
        }

        /**
         * Example: a key n holding Integer 5 and a key s holding "x y" encode as n:5;s:"x+y"; with
         * the pairs in the map's iteration order.
         */
        static String encodeMap(final ConcurrentHashMap<String, Object> cacheMap)
        {
            String ret = null;

            StringBuilder sb = new StringBuilder();
            Object value;

            for (ConcurrentHashMap.Entry<String, Object> entry : cacheMap.entrySet())
            {
                value = entry.getValue();

                try
                {
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append(":");

                    if (value == null)
                    {
                        sb.append((String) null);
                    }
                    else if (value instanceof String)
                    {
                        // The quotes mark the value as a String for decodeMap. Because the text
                        // inside is URL-encoded, it cannot contain the separators.
                        sb.append('"').append(URLEncoder.encode(value.toString(), "UTF-8")).append('"');
                    }
                    else
                    {
                        // Non-String values are written with toString and unquoted, so after
                        // decodeMap they come back as their text; 5 returns as "5".
                        sb.append(value);
                    }

                    sb.append(";");
                }
                catch (UnsupportedEncodingException e)
                {
                    // One failed pair drops the whole result, and commit then writes nothing.
                    return null;
                }
            }
            ret = sb.toString();

            return ret;
        }

        // corresponding decoders

        static ConcurrentHashMap<String, Object> decodeMap(String cacheAndFavoriteJSON)
        {
            ConcurrentHashMap<String, Object> ret = new ConcurrentHashMap<>();
            // Splitting on ';' and then on ':' works because both characters occur only as
            // separators; inside keys and String values they appear as %3B and %3A. Example:
            // n:5;s:"x+y"; splits into n:5 and s:"x+y". The trailing empty piece is dropped by
            // split.
            final String[] sub1 = cacheAndFavoriteJSON.split(";");
            String[] sub2;

            for (String subStr1 : sub1)
            {
                sub2 = subStr1.split(":");

                try
                {
                    // Any segment that does not split into exactly two parts is skipped without
                    // error.
                    if (sub2.length == 2)
                    {
                        // a quoted value is stored without its surrounding quotes
                        if (sub2[1].length() >= 2 && sub2[1].charAt(0) == '"')
                        {
                            // Example: the value "x+y" with its quotes becomes x+y, and URL
                            // decoding then turns it into x y.
                            ret.put(URLDecoder.decode(sub2[0], "UTF-8"),
                                    URLDecoder.decode(sub2[1].substring(1, sub2[1].length() - 1), "UTF-8"));
                        }
                        else
                        {
                            ret.put(URLDecoder.decode(sub2[0], "UTF-8"), URLDecoder.decode(sub2[1], "UTF-8"));
                        }
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    // A decoding failure drops everything read so far and returns null, which
                    // getEntry treats as no stored entry.
                    ret = null;
                    break;
                }

            }

            return ret;
        }

        /**
         * Inverse of encodeSet. A null input gives null; text without the surrounding braces, or
         * exactly {}, gives an empty set.
         */
        static Set<String> decodeSet(String jsonEscapedString)
        {
            Set<String> ret = null;

            if (jsonEscapedString != null)
            {
                ret = new HashSet<>();

                // `{XXX}` is the set form received. So we parse as csv the inner content.
                // if string doesn't start or end with a curly brace, data is badly formatted
                if (jsonEscapedString.startsWith("{") && jsonEscapedString.endsWith("}"))
                {
                    if (jsonEscapedString.length() != 2)
                    {
                        // need to parse around quotes:
                        String[] csvResp = jsonEscapedString.substring(1, jsonEscapedString.length() - 1).split(",");
                        // split(",") drops the trailing empty piece left by encodeSet's final
                        // comma. Pieces that are neither the text null nor wrapped in quotes are
                        // skipped.
                        String r;
                        try
                        {
                            for (String csv : csvResp)
                            {
                                if (csv.equals("null"))
                                {
                                    ret.add(null);
                                }
                                else
                                {
                                    // the string is something like "XXXX"
                                    if (csv.length() >= 2 && csv.charAt(0) == '"' && csv.charAt(csv.length() - 1) == '"')
                                    {
                                        // Example: "a%2Cb" loses its quotes to give a%2Cb, which
                                        // then decodes to a,b.
                                        r = csv.substring(1, csv.length() - 1);
                                        ret.add(URLDecoder.decode(r, "UTF-8"));
                                    }
                                }
                            }
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            // An encoding failure makes the whole result null rather than a
                            // partial set.
                            ret = null;
                        }
                    }
                }
            }

            return ret;
        }

    }

}
