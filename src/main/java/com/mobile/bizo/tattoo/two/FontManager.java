/*
 * Builds the list of fonts a user can pick from, filtered by the device language. createFontList
 * first adds an entry for the platform default typeface. It then makes one addFontForLocale call
 * per bundled font file, passing the language codes that file is listed for. addFontForLocale
 * reads the current default locale, maps three legacy language codes to their newer forms, and
 * loads the font from the assets folder only when the language is in that file's array. Each
 * loaded font becomes an immutable FontEntry, and entries keep the order of the calls; a font that
 * fails to load is logged and left out, so the result holds at least the default entry.
 */
package com.mobile.bizo.tattoo.two;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members and keeps no state between calls, so nothing is cached: every
 * createFontList call reads the locale again, builds a new list and creates new Typeface objects
 * for every matching file.
 */
public class FontManager {
	
	/**
	 * Immutable record of one selectable font. All fields are public and final, and both
	 * constructors store their arguments without checking them, so a null name or typeface passes
	 * through unchanged.
	 */
	public static class FontEntry {
		/**
		 * For asset fonts this is the file name passed to addFontForLocale, extension included
		 * (for example "roboto.ttf"); for the first entry it is the default name constant, so the
		 * names in one list are distinct only as long as the file names passed in are.
		 */
		public final String name;
		public final boolean enabled;
		public final Typeface typeface;
		/**
		 * Stored as given and not read anywhere in this class; every entry built in
		 * createFontList, the default one included, gets 100 here, enabled true and bold false.
		 */
		public final int size;
		public final boolean bold;
		
		/**
		 * Creates the Typeface before delegating, so if the asset cannot be read the exception
		 * leaves this constructor and no entry exists at all. assetPath is resolved against the
		 * root of the app's assets, which is why callers prefix the asset folder constant.
		 */
		public FontEntry(String name, boolean enabled, int size, boolean bold, String assetPath, AssetManager assetManager) {
			this(name, enabled, size, bold, Typeface.createFromAsset(assetManager, assetPath));
		}
		
		/**
		 * Takes a ready Typeface, which lets the default entry use a platform typeface such as
		 * Typeface.DEFAULT that does not come from the assets and cannot fail to load here.
		 */
		public FontEntry(String name, boolean enabled, int size, boolean bold, Typeface typeface) {
			this.name = name;
			this.enabled = enabled;
			this.size = size;
			this.bold = bold;
			this.typeface = typeface;
		}
	}
	
	/**
	 * Joined to a file name by plain string concatenation, so the trailing slash is required:
	 * "tattoosFonts/" + "roboto.ttf" gives "tattoosFonts/roboto.ttf"; without it the path would
	 * become "tattoosFontsroboto.ttf".
	 */
	private static final String fontAssetDir = "tattoosFonts/";
    /**
     * Name given to the always-present first entry; it has no file extension, so it cannot clash
     * with any asset file name passed to addFontForLocale, all of which end in ".ttf".
     */
    private static final String defaultFontName = "FontDefault";
	
	// Adds the font only when the device language is among the given locales
	private static boolean addFontForLocale(Context context, List<FontEntry> fontList, String fontFileName, boolean enabled, int size, boolean bold, String[] locales) {
		// Stays null both when the language is not listed and when loading fails, so the single
		// null check further down covers both cases and gives the same false result for each.
		FontEntry font = null;
		// Only the language part of the locale is used, so region and script are ignored: pt_BR
		// and pt_PT both give "pt". Lowercasing with Locale.US keeps the result independent of the
		// device's own casing rules, where for example a Turkish default locale maps "I" to a
		// dotless i. The default locale is read anew on every call, not once per list.
		String currentLanguage = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
		// The platform may report legacy codes for these languages; map them to the codes used in
		// the arrays.
		if ("in".equals(currentLanguage)) currentLanguage = "id";
		else if ("iw".equals(currentLanguage)) currentLanguage = "he";
		else if ("ji".equals(currentLanguage)) currentLanguage = "yi";
		
		// Arrays.asList wraps the array and contains does a linear equals scan, so an empty array
		// never matches, duplicates are harmless, and a null array would throw instead of
		// returning false. Entries must be lowercase two-letter codes in the newer forms, because
		// that is what the lines above produce; an "iw" entry, for example, could never match.
		if(Arrays.asList(locales).contains(currentLanguage)) {
			try {
				// The path is the asset folder plus the file name, and the file name also becomes
				// the entry's name. Only this step can throw, so it is the only one inside the
				// try.
				font = new FontEntry(fontFileName, enabled, size, bold, fontAssetDir + fontFileName, context.getAssets());
			} catch (RuntimeException e) {
				// The failure is logged and swallowed so that one missing or unreadable file does
				// not stop the remaining fonts from loading. The method then returns false and the
				// list is left unchanged; exceptions that are not RuntimeExceptions are not caught
				// here.
				Log.e("FontManager", "Font " + fontFileName + "could not be created: " + e);
			}
		}
		if (font != null) {
			// Appends to the caller's list, so the final order of entries is the order of the
			// calls, with only matched and loaded fonts present.
			fontList.add(font);
			// True means an entry was appended; createFontList ignores this result, so a caller
			// that needs to know which fonts were skipped must compare the list itself.
			return true;
		}
		return false;
	}

    /**
     * Returns a new list on each call, which the caller owns. The size depends on the device
     * language: for "en" every call matches except the ones for earlg___.ttf, notosanshebrew.ttf
     * and notosansthai.ttf, so a full load gives 75 fonts plus the default, 76 entries; for "th"
     * only notosansthai.ttf matches, giving 2 entries.
     */
    public static List<FontEntry> createFontList(Context context) {
        ArrayList<FontEntry> fontsList = new ArrayList<FontEntry>();
        // Added first and without any language check, so index 0 is always this entry and the list
        // is never empty, even when every asset fails to load or the language matches no array.
        fontsList.add(new FontEntry(defaultFontName, true, 100, false, Typeface.DEFAULT));
        
        // Example of the legacy code mapping: a device reporting "in" is mapped to "id", which is
        // in this array, so this file is added; the adrip1.ttf array on the next line but one has
        // no "id", so that file is skipped for the same device.
        addFontForLocale(context, fontsList, "0959eu_1.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "bs", "ca", "ch", "co", "cs", "da", "de", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "ku", "la", "lb", "li", "lt", "lv", "mg", "mh", "ms", "mt", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pl", "pt", "rm", "rn", "rw", "sc", "sg", "sk", "sl", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tk", "tl", "tn", "tr", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        // Uses the same language array as the previous call, so for any given language either both
        // of these files are considered or neither is.
        addFontForLocale(context, fontsList, "0960eu_1.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "bs", "ca", "ch", "co", "cs", "da", "de", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "ku", "la", "lb", "li", "lt", "lv", "mg", "mh", "ms", "mt", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pl", "pt", "rm", "rn", "rw", "sc", "sg", "sk", "sl", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tk", "tl", "tn", "tr", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        // This shorter set of codes is repeated unchanged for many of the following files; adding
        // a language to one of them does not change the others, since each call passes its own
        // array.
        addFontForLocale(context, fontsList, "adrip1.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "airstrea.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "de", "en", "es", "eu", "fj", "fr", "fy", "gl", "gv", "ho", "ia", "id", "ie", "io", "jv", "kj", "lb", "li", "mg", "ms", "ng", "nl", "nr", "om", "rn", "rw", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "amperzand.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "eu", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "android.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "angelina.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "aoncc___.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "bats.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "de", "en", "es", "eu", "fj", "fy", "gl", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "lb", "li", "mg", "ms", "ng", "nl", "nr", "om", "rm", "rn", "rw", "sc", "sg", "sn", "so", "ss", "st", "su", "sw", "tl", "ts", "uz", "vo", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "bichogothic.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "cardinal.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "eu", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        // Besides the codes shared with the longer lists, this array also has codes such as "ru",
        // "uk", "bg" and "el", so it is one of the few files offered on devices set to those
        // languages.
        addFontForLocale(context, fontsList, "caviardreams.ttf", true, 100, false, new String[] {"aa", "af", "an", "av", "ay", "be", "bg", "bi", "br", "bs", "ca", "ce", "ch", "co", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "ik", "io", "is", "it", "jv", "ki", "kj", "kl", "ku", "la", "lb", "lg", "li", "lt", "lv", "mg", "mh", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "ny", "oc", "om", "os", "pl", "pt", "rm", "rn", "ru", "rw", "sc", "se", "sg", "sk", "sl", "sn", "so", "sq", "sr", "ss", "st", "su", "sv", "sw", "tk", "tl", "tn", "ts", "uk", "uz", "vo", "wa", "wo", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "cloisterblack.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "copaseti.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "de", "en", "es", "eu", "fj", "fr", "fy", "gl", "gv", "ho", "ia", "id", "ie", "io", "jv", "kj", "lb", "li", "mg", "ms", "ng", "nl", "nr", "om", "rn", "rw", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "cutetat.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "deutsch.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "diagoth.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "doublefeature20.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "dragonforce.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "da", "en", "es", "eu", "fj", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "dream_love_valentine_regular.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        // This array and the four Roboto arrays below are identical. They cover more languages
        // than most other lists, for example "kk", "mk", "mn", "tt" and "tg".
        addFontForLocale(context, fontsList, "droid_sans.ttf", true, 100, false, new String[] {"aa", "ab", "af", "an", "av", "ay", "ba", "be", "bg", "bi", "br", "bs", "ca", "ce", "ch", "co", "cs", "cu", "cv", "cy", "da", "de", "el", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gn", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "ig", "ik", "io", "is", "it", "jv", "ki", "kj", "kk", "kl", "ku", "kv", "ky", "la", "lb", "lg", "li", "lt", "lv", "mg", "mh", "mk", "mn", "mo", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "ny", "oc", "om", "os", "pl", "pt", "rm", "rn", "ro", "ru", "rw", "sc", "se", "sg", "sh", "sk", "sl", "sn", "so", "sq", "sr", "ss", "st", "su", "sv", "sw", "tg", "tk", "tl", "tn", "tr", "ts", "tt", "ty", "uk", "uz", "vo", "wa", "wo", "xh", "za", "zu"});
        // This has the widest array here; it is the only call that lists "vi", "yo", "to" or "qu",
        // so on a device set to one of those languages the result is at most the default entry
        // plus this file.
        addFontForLocale(context, fontsList, "droid_serif.ttf", true, 100, false, new String[] {"aa", "ab", "af", "ak", "an", "av", "ay", "az", "ba", "be", "bg", "bi", "bm", "br", "bs", "ca", "ce", "ch", "co", "cs", "cu", "cv", "cy", "da", "de", "ee", "el", "en", "eo", "es", "et", "eu", "ff", "fi", "fj", "fo", "fr", "fy", "ga", "gd", "gl", "gn", "gv", "ha", "ho", "hr", "ht", "hu", "hz", "ia", "id", "ie", "ig", "ik", "io", "is", "it", "jv", "ki", "kj", "kk", "kl", "kr", "ku", "kv", "kw", "ky", "la", "lb", "lg", "li", "ln", "lt", "lv", "mg", "mh", "mi", "mk", "mn", "mo", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "nv", "ny", "oc", "om", "os", "pl", "pt", "qu", "rm", "rn", "ro", "ru", "rw", "sc", "se", "sg", "sh", "sk", "sl", "sm", "sn", "so", "sq", "sr", "ss", "st", "su", "sv", "sw", "tg", "tk", "tl", "tn", "to", "tr", "ts", "tt", "tw", "ty", "uk", "uz", "ve", "vi", "vo", "wa", "wo", "xh", "yo", "za", "zu"});
        // With an empty array the containment check never succeeds, so this file is never loaded
        // or added, whatever the device language.
        addFontForLocale(context, fontsList, "earlg___.ttf", true, 100, false, new String[] {});
        addFontForLocale(context, fontsList, "eg_dragon_caps.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "da", "de", "en", "es", "eu", "fj", "fo", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "elementary_gothic_scaled.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "da", "de", "en", "es", "eu", "fj", "fo", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "english_gothic,_17th_c.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "freshman.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "gabrielle.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "de", "en", "es", "eu", "fj", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "lb", "li", "mg", "ms", "ng", "nl", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "go3v2.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "de", "en", "es", "eu", "fj", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "lb", "li", "mg", "ms", "ng", "nl", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sw", "tl", "ts", "uz", "vo", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "gothic_45.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "gothic_birthday_cake.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "da", "de", "en", "es", "eu", "fj", "fo", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "gothic_bozo.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "gothic_love_letters.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "gothic_punk.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "da", "de", "en", "es", "eu", "fj", "fo", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "gothic_stencil_dker.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "honeyscript-semibold.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "iloveyouforever.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "karate.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "littlelo.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "de", "en", "es", "eu", "fj", "fr", "fy", "gl", "gv", "ho", "ia", "id", "ie", "io", "jv", "kj", "lb", "li", "mg", "ms", "ng", "nl", "nr", "om", "rn", "rw", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "lovemeagain_.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "lovesaoe.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "mirage_final.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "mod_gothic.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "monkeylove.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "en", "es", "et", "eu", "fi", "fj", "fr", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        // Lists "ro" and "tr" along with the common Latin-script codes, so those devices get this
        // file where many of the decorative ones are skipped.
        addFontForLocale(context, fontsList, "new_rocker.ttf", true, 100, false, new String[] {"aa", "af", "an", "ay", "az", "bi", "br", "bs", "ca", "ch", "co", "cs", "cy", "da", "de", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gn", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "ig", "io", "is", "it", "jv", "ki", "kj", "kl", "ku", "la", "lb", "lg", "li", "lt", "lv", "mg", "mh", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "ny", "oc", "om", "pl", "pt", "rm", "rn", "ro", "rw", "sc", "se", "sg", "sk", "sl", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tk", "tl", "tn", "tr", "ts", "ty", "uz", "vo", "wa", "wo", "xh", "za", "zu"});
        // Also lists "en", so English devices get this file as well as the speakers of the other
        // listed languages such as "ar", "fa" and "ur".
        addFontForLocale(context, fontsList, "notonaskhui.ttf", true, 100, false, new String[] {"ar", "az", "en", "fa", "ks", "ku", "pa", "ps", "sd", "ug", "ur"});
        // Only "he" and "yi" match, and Android commonly reports these languages as "iw" and "ji";
        // those codes match only because of the mapping at the top of addFontForLocale. On a
        // Hebrew device no other array matches, so the list is the default entry plus this file.
        addFontForLocale(context, fontsList, "notosanshebrew.ttf", true, 100, false, new String[] {"he", "yi"});
        // "th" appears in no other array, so on a Thai device this is the only font added after
        // the default entry.
        addFontForLocale(context, fontsList, "notosansthai.ttf", true, 100, false, new String[] {"th"});
        addFontForLocale(context, fontsList, "notperfect_regular.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "oldeenglish.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "eu", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "oldlondon.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "eu", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "oliver__.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "de", "en", "es", "eu", "fj", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "paris_in_love.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "de", "en", "es", "eu", "fj", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "park_lane_nf.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "plain_germanica.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "poodle.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "quaelgothic.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "raslani_tribal.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        // Four calls for one family with identical arrays; each creates its own Typeface, so a
        // device in one of these languages loads all four files.
        addFontForLocale(context, fontsList, "roboto.ttf", true, 100, false, new String[] {"aa", "ab", "af", "an", "av", "ay", "ba", "be", "bg", "bi", "br", "bs", "ca", "ce", "ch", "co", "cs", "cu", "cv", "cy", "da", "de", "el", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gn", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "ig", "ik", "io", "is", "it", "jv", "ki", "kj", "kk", "kl", "ku", "kv", "ky", "la", "lb", "lg", "li", "lt", "lv", "mg", "mh", "mk", "mn", "mo", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "ny", "oc", "om", "os", "pl", "pt", "rm", "rn", "ro", "ru", "rw", "sc", "se", "sg", "sh", "sk", "sl", "sn", "so", "sq", "sr", "ss", "st", "su", "sv", "sw", "tg", "tk", "tl", "tn", "tr", "ts", "tt", "ty", "uk", "uz", "vo", "wa", "wo", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "roboto_condensed.ttf", true, 100, false, new String[] {"aa", "ab", "af", "an", "av", "ay", "ba", "be", "bg", "bi", "br", "bs", "ca", "ce", "ch", "co", "cs", "cu", "cv", "cy", "da", "de", "el", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gn", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "ig", "ik", "io", "is", "it", "jv", "ki", "kj", "kk", "kl", "ku", "kv", "ky", "la", "lb", "lg", "li", "lt", "lv", "mg", "mh", "mk", "mn", "mo", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "ny", "oc", "om", "os", "pl", "pt", "rm", "rn", "ro", "ru", "rw", "sc", "se", "sg", "sh", "sk", "sl", "sn", "so", "sq", "sr", "ss", "st", "su", "sv", "sw", "tg", "tk", "tl", "tn", "tr", "ts", "tt", "ty", "uk", "uz", "vo", "wa", "wo", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "roboto_light.ttf", true, 100, false, new String[] {"aa", "ab", "af", "an", "av", "ay", "ba", "be", "bg", "bi", "br", "bs", "ca", "ce", "ch", "co", "cs", "cu", "cv", "cy", "da", "de", "el", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gn", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "ig", "ik", "io", "is", "it", "jv", "ki", "kj", "kk", "kl", "ku", "kv", "ky", "la", "lb", "lg", "li", "lt", "lv", "mg", "mh", "mk", "mn", "mo", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "ny", "oc", "om", "os", "pl", "pt", "rm", "rn", "ro", "ru", "rw", "sc", "se", "sg", "sh", "sk", "sl", "sn", "so", "sq", "sr", "ss", "st", "su", "sv", "sw", "tg", "tk", "tl", "tn", "tr", "ts", "tt", "ty", "uk", "uz", "vo", "wa", "wo", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "roboto_thin.ttf", true, 100, false, new String[] {"aa", "ab", "af", "an", "av", "ay", "ba", "be", "bg", "bi", "br", "bs", "ca", "ce", "ch", "co", "cs", "cu", "cv", "cy", "da", "de", "el", "en", "eo", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gn", "gv", "ho", "hr", "ht", "hu", "ia", "id", "ie", "ig", "ik", "io", "is", "it", "jv", "ki", "kj", "kk", "kl", "ku", "kv", "ky", "la", "lb", "lg", "li", "lt", "lv", "mg", "mh", "mk", "mn", "mo", "ms", "mt", "na", "nb", "ng", "nl", "nn", "no", "nr", "ny", "oc", "om", "os", "pl", "pt", "rm", "rn", "ro", "ru", "rw", "sc", "se", "sg", "sh", "sk", "sl", "sn", "so", "sq", "sr", "ss", "st", "su", "sv", "sw", "tg", "tk", "tl", "tn", "tr", "ts", "tt", "ty", "uk", "uz", "vo", "wa", "wo", "xh", "za", "zu"});
        // Extends the common short set with "gv", "id", "jv", "mg" and "su"; because "in" is
        // mapped to "id", Indonesian devices match here.
        addFontForLocale(context, fontsList, "secretloveletters.ttf", true, 100, false, new String[] {"en", "fj", "gv", "ho", "ia", "id", "ie", "io", "jv", "kj", "mg", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "su", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "shadowed_black.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "shanghai.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "de", "en", "es", "eu", "fj", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "sile.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "slayer_dragon.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        // Adds "id" and "su" to the common short set, so it differs from its neighbours only for
        // those two languages.
        addFontForLocale(context, fontsList, "summer_of_love.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "id", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "su", "sw", "ts", "uz", "xh", "za", "zu"});
        // Unlike the neighbouring lists it includes "de" and a few other codes but not "es" or
        // "fr", so on Spanish or French devices this file is skipped while German ones get it.
        addFontForLocale(context, fontsList, "sweetlove.ttf", true, 100, false, new String[] {"aa", "bi", "de", "en", "fj", "fy", "gv", "ho", "ia", "id", "ie", "io", "jv", "kj", "lb", "li", "mg", "ms", "ng", "nr", "om", "rn", "rw", "sg", "sn", "so", "sq", "ss", "st", "su", "sw", "ts", "uz", "vo", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "tatti___.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        // One of the few arrays that lists "cs" and "hu" while leaving out "de"; it also has "et"
        // and "fi".
        addFontForLocale(context, fontsList, "teitheas.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "cs", "da", "en", "es", "et", "eu", "fi", "fj", "fr", "gd", "gl", "gv", "ho", "ht", "hu", "ia", "id", "ie", "io", "it", "jv", "kj", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        // Includes "es", "gl" and "eu" but, unlike most long lists, not "fr", "de" or "it".
        addFontForLocale(context, fontsList, "text_in_gothic.ttf", true, 100, false, new String[] {"an", "ch", "en", "es", "eu", "fj", "gl", "gv", "ho", "ia", "id", "ie", "io", "kj", "mg", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "su", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "tory_gothic_caps.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "traditional_gothic,_17th_c.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        // Lists "nl", "pt" and "sv" but not "de", "da" or "fr", so matching depends on the exact
        // code rather than on a general region.
        addFontForLocale(context, fontsList, "trashhand.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "en", "es", "eu", "fj", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "it", "jv", "kj", "li", "mg", "ms", "ng", "nl", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "tribal__.ttf", true, 100, false, new String[] {"aa", "an", "ay", "bi", "br", "ch", "co", "da", "de", "en", "es", "et", "eu", "fi", "fj", "fo", "fr", "fy", "gd", "gl", "gv", "ho", "ht", "ia", "id", "ie", "io", "is", "it", "jv", "kj", "lb", "li", "mg", "ms", "nb", "ng", "nl", "nn", "no", "nr", "oc", "om", "pt", "rm", "rn", "rw", "sc", "sg", "sn", "so", "sq", "ss", "st", "su", "sv", "sw", "tl", "tn", "ts", "uz", "vo", "wa", "xh", "za", "zu"});
        addFontForLocale(context, fontsList, "triballa.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        // Last call, so when it matches, this file is the final entry in the returned list.
        addFontForLocale(context, fontsList, "uechigot.ttf", true, 100, false, new String[] {"en", "fj", "ho", "ia", "ie", "io", "kj", "ms", "ng", "nr", "om", "rn", "rw", "sn", "so", "ss", "st", "sw", "ts", "uz", "xh", "za", "zu"});
        
        // The list is returned as built; with no matches and no load failures beyond the default,
        // it has exactly one element.
        return fontsList;
    }
}
