/*
 * Turns the config entries that the content download left in preferences into the extra tattoo
 * catalogue, and ties that download to its worker. getEntries gates every reader: an entry without
 * a tattoo name or a category key is dropped there. getExtraCategories and getPurchasedTattoos
 * both group the entries by category key: the first keeps one category per key in first-seen
 * order, the second keeps a tattoo list per key. getExtraTags is built on getPurchasedTattoos.
 * Each call asks the config manager for its entries again, and CREATOR rebuilds the helper from a
 * Parcel on the worker side.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The downloaded (extra) tattoos. Their config entries are fetched by a TattooConfigDataManager
 * through the content download work and persisted in its preferences; this helper turns the
 * persisted entries into categories, tattoos and tags for PicturesManager. An entry holds
 * "name" (tattoo id), "categorykey", optional "category" / "category_&lt;lang&gt;" titles, "priority",
 * "free", "color", "new" ("1" = true) and "tags" (comma separated). The image of a tattoo is
 * extraTattoos/&lt;name&gt;.png, fetched by the ThumbnailDownloader.
 */
public class ExtraTattoosContentHelper extends ContentHelper {
	public static final int CONTENT_ID = 7;
	public static final String PREFERENCES_NAME = "extraTattoosConfig";
	public static final String CONFIG_PATH = "/extraTattoos/config.txt";
	public static final String IMAGE_EXTENSION = ".png";

	protected static final String NAME_KEY = "name";
	protected static final String CATEGORY_KEY = "categorykey";
	protected static final String CATEGORY_TITLE_KEY = "category";
	protected static final String PRIORITY_KEY = "priority";
	protected static final String FREE_KEY = "free";
	protected static final String COLOR_KEY = "color";
	protected static final String NEW_KEY = "new";
	protected static final String TAGS_KEY = "tags";

	public static class Factory implements IContentDataManagerFactory {
		private static final long serialVersionUID = 1L;

		@Override
		public ConfigDataManager createConfigDataManager(Application context) {
			// The host comes from the "bizo.server" system property when it is set, else from the
			// fixed default; CONFIG_PATH is appended to it.
			String configUrl = "https://" + System.getProperty("bizo.server", "tattoos.example") + CONFIG_PATH;
			// Entries are stored under PREFERENCES_NAME, the same manager getEntries reads them
			// back from.
			return new TattooConfigDataManager(context, new String[] {configUrl}, false, PREFERENCES_NAME);
		}
	}

	public ExtraTattoosContentHelper() {
		super(CONTENT_ID, new Factory());
	}

	/** Restores the helper in its worker, so the next run is queued under this class's work name. */
	public static final Parcelable.Creator<ExtraTattoosContentHelper> CREATOR = new Parcelable.Creator<ExtraTattoosContentHelper>() {
		@Override
		public ExtraTattoosContentHelper createFromParcel(Parcel source) {
			return new ExtraTattoosContentHelper(source);
		}

		@Override
		public ExtraTattoosContentHelper[] newArray(int size) {
			return new ExtraTattoosContentHelper[size];
		}
	};

	/**
	 * Used by CREATOR; the superclass restores its own state from the parcel.
	 */
	public ExtraTattoosContentHelper(Parcel source) {
		super(source);
	}

	@Override
	protected Class<? extends ListenableWorker> getWorkerClass() {
		// ContentHelper schedules this worker, which rebuilds the helper through CREATOR.
		return ExtraTattoosDownloadingService.class;
	}

	public static File getTattooFile(Application app, String name) {
		// Example: name "rose" gives rose.png in the extra tattoos directory.
		return new File(Consts.getExtraTattoosDir(app), name + IMAGE_EXTENSION);
	}

	protected List<Map<String, String>> getEntries(TattooLibraryApp app) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		// Filtering here lets the other methods use the name and category key without null checks.
		for (Map<String, String> entry : getConfigDataManager(app).fromSharedPreferences()) {
			if (entry.get(NAME_KEY) != null && entry.get(CATEGORY_KEY) != null) {
				result.add(entry);
			}
		}
		return result;
	}

	public List<TattooCategory> getExtraCategories(TattooLibraryApp app) {
		// LinkedHashMap keeps categories in the order their key first appears.
		Map<String, TattooCategory> categories = new LinkedHashMap<String, TattooCategory>();
		for (Map<String, String> entry : getEntries(app)) {
			String categoryId = entry.get(CATEGORY_KEY);
			// Only the first entry of a category supplies its titles; titles on later entries with
			// the same key are ignored.
			if (categories.containsKey(categoryId)) {
				continue;
			}
			Map<String, String> names = new HashMap<String, String>();
			for (Map.Entry<String, String> value : entry.entrySet()) {
				// Example: {"category":"Animals","category_de":"Tiere"} gives names
				// {"":"Animals","de":"Tiere"}, where the empty key holds the default title.
				if (value.getKey().equals(CATEGORY_TITLE_KEY)) {
					names.put("", value.getValue());
				} else if (value.getKey().startsWith(CATEGORY_TITLE_KEY + "_")) {
					names.put(value.getKey().substring(CATEGORY_TITLE_KEY.length() + 1), value.getValue());
				}
			}
			categories.put(categoryId, new TattooCategory(categoryId, null, names));
		}
		return new ArrayList<TattooCategory>(categories.values());
	}

	public Map<String, List<Tattoo>> getPurchasedTattoos(TattooLibraryApp app) {
		// A HashMap does not keep category order; within a category, tattoos keep entry order.
		Map<String, List<Tattoo>> result = new HashMap<String, List<Tattoo>>();
		for (Map<String, String> entry : getEntries(app)) {
			String name = entry.get(NAME_KEY);
			int priority = 0;
			// A missing priority also throws NumberFormatException in Integer.parseInt, so absent
			// and non-numeric values both leave 0.
			try {
				priority = Integer.parseInt(entry.get(PRIORITY_KEY));
			} catch (NumberFormatException e) {
			}
			// Each flag is true only for exactly "1"; "true" or "yes" give false.
			Tattoo tattoo = new FilePicture(getTattooFile(app, name), name, "1".equals(entry.get(FREE_KEY)), priority,
					"1".equals(entry.get(COLOR_KEY)), "1".equals(entry.get(NEW_KEY)));
			if (entry.get(TAGS_KEY) != null) {
				// Example: " dog, ,cat " gives the tags "dog" and "cat"; blank pieces are skipped.
				for (String tag : entry.get(TAGS_KEY).split(",")) {
					if (!tag.trim().isEmpty()) {
						tattoo.getTags().add(tag.trim());
					}
				}
			}
			String categoryId = entry.get(CATEGORY_KEY);
			if (!result.containsKey(categoryId)) {
				result.put(categoryId, new ArrayList<Tattoo>());
			}
			result.get(categoryId).add(tattoo);
		}
		return result;
	}

	/**
	 * The tags of the downloaded tattoos that no tag_ resource names, each shown under its own key.
	 */
	public List<LocalizedString> getExtraTags(TattooLibraryApp app) {
		// The LinkedHashSet merges tags shared by several tattoos into one key.
		Set<String> keys = new LinkedHashSet<String>();
		for (List<Tattoo> tattoos : getPurchasedTattoos(app).values()) {
			for (Tattoo tattoo : tattoos) {
				keys.addAll(tattoo.getTags());
			}
		}
		List<LocalizedString> result = new ArrayList<LocalizedString>();
		for (String key : keys) {
			// getIdentifier returns 0 when there is no string resource named tag_<key>, so a
			// nonzero id means the tag already has a named resource and is skipped.
			if (app.getResources().getIdentifier("tag_" + key, "string", app.getPackageName()) != 0) {
				continue;
			}
			Map<String, String> translations = new HashMap<String, String>();
			// The tag text itself is the only, default-language, translation.
			translations.put("", key);
			result.add(new LocalizedString(key, translations));
		}
		return result;
	}
}
