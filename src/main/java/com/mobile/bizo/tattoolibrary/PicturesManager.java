/*
 * Builds the tattoo catalogue on a worker thread and serves it to callers. The thread reads
 * categories and tattoos from the tattoos asset folder, merges in extra categories and purchased
 * tattoos from ExtraTattoosContentHelper, and builds a tag map. It may add a promotion category
 * and a custom category of user-made files, drops empty categories, and links the tattoos of all
 * but the promotion category into a circular previous/next chain. The constructor starts that
 * thread; getCategories, getTags and getUsedPaths join it first, so they block until a running
 * parse ends. parsingThread is non-null only while a parse runs, and startParsing does nothing in
 * that window.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PicturesManager {
    public static final String CUSTOM_TYPE = "custom";

    protected Context context;
    /**
     * Orders by descending priority, so priorities 3 and 10 sort as 10 then 3, and a null sorts
     * last; every item must be a Tattoo or the cast throws.
     */
    protected Comparator<TattooItem> tattooComparator = new Comparator<TattooItem>() {

        @Override
        public int compare(TattooItem first, TattooItem second) {
            Tattoo t1 = (Tattoo) first;
            Tattoo t2 = (Tattoo) second;

            if (t2 == null)
                return -1;
            if (t1 == null)
                return 1;

            return t2.getPriority() - t1.getPriority();
        }
    };
    /**
     * Orders categories by descending getOrder, with nulls last.
     */
    protected Comparator<TattooCategory> categoryComparator = new Comparator<TattooCategory>() {

        @Override
        public int compare(TattooCategory first, TattooCategory second) {
            if (second == null)
                return -1;
            if (first == null)
                return 1;

            return second.getOrder() - first.getOrder();
        }
    };

    private static final String TATTOOS_DIR = "tattoos";
    private static final String FREE_DIR = "free";
    private static final String PRO_DIR = "pro";
    private static final String INDEX_FILE = "index";
    private static final String CATEGORY_PREFIX = "category_";
    private static final String CATEGORY_LINK_PREFIX = "categoryLink_";
    private static final String CATEGORY_PRIORITY_PREFIX = "categoryPriority_";
    private static final String TAG_PREFIX = "tag_";
    private static final String NEW_TAG = "new";
    private static final String COLOR_TAG = "color";
    private static final String TRANSPARENT_FILE = "transparent_tattoo.png";
    private static final String PROMOTION_TYPE = "promotion";
    private static final String CUSTOM_CATEGORY_ID = "custom";
    private static final String CUSTOM_FILE_PREFIX = "custom_";

    protected Thread parsingThread;
    protected List<TattooCategory> categories;
    protected Set<String> usedPaths;
    protected Map<String, LocalizedString> tags;
    protected TattooCategory customCategory;

    /**
     * Lists the custom folder and keeps only files named with the custom_ prefix. Names are sorted
     * in descending order, and because createCustomTattooFile embeds a yyyyMMdd'T'HHmmss
     * timestamp, the newest file comes first. If listFiles returns null, the category stays empty.
     */
    private TattooCategory createCustomCategory() {
        TattooCategory category = new TattooCategory(CUSTOM_CATEGORY_ID,
                AppResources.StringRes.category_custom,
                AppResources.Drawables.category_custom);

        File customDir = getCustomDir(context);
        File[] files = customDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    return second.getName().compareTo(first.getName());
                }
            });
            for (File f : files) {
                if (f.getName().startsWith(CUSTOM_FILE_PREFIX)) {
                    FilePicture c = new FilePicture(f, f.getName(), true, 0, true, false);
                    category.addItems(c);
                }
            }

        }
        return category;
    }

    /**
     * Returns a locked category of the tattoos whose ids UsageManager holds as the promotion set.
     * saveRandomPromotionIds redraws that set only while the update flag is raised, so otherwise
     * it stays the same from one parse to the next.
     */
    private TattooCategory createPromotionCategory(List<TattooCategory> loadedCategories) {
        TattooCategory promotion = new TattooCategory(
                PROMOTION_TYPE,
                AppResources.StringRes.category_promotion,
                AppResources.Drawables.category_promotion);

        promotion.setLocked(true);

        // Check if promotion will have update of tattoos
        saveRandomPromotionIds(loadedCategories);

        // Get tattoos ids for promotion category which were set only when there is update needed
        Set<String> ids = UsageManager.getPromotionTattoos(context);
        Set<TattooItem> items = new HashSet<TattooItem>();
        for (TattooCategory c : loadedCategories) {
            for (TattooItem item : c.getItems()) {
                Tattoo tattoo = (Tattoo) item;
                if (ids.contains(tattoo.getId())) {
                    items.add(tattoo);
                }
            }
        }
        // The items were gathered in a HashSet, so their order follows no category or priority.
        promotion.addItems(items.toArray(new TattooItem[0]));

        return promotion;
    }

    /**
     * The timestamp has one-second resolution and sorts lexically in time order, which the
     * newest-first sort in createCustomCategory depends on.
     */
    public static File createCustomTattooFile(Context c) {
        String name = CUSTOM_FILE_PREFIX + new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date()) + ".png";
        return new File(getCustomDir(c), name);
    }

    /**
     * mkdirs runs on every call, so the folder exists before it is listed or written; its result
     * is ignored.
     */
    protected static File getCustomDir(Context c) {
        File customTattoosDir = new File(c.getFilesDir(), "customTattoos");
        customTattoosDir.mkdirs();
        return customTattoosDir;
    }

    /**
     * Returns the entries of an asset folder minus the index file. The list is empty when there
     * are none, and null only when listing throws IOException.
     */
    private List<String> listAssetNames(String baseDir) {
        List<String> names = null;
        try {
            String[] assets = context.getAssets().list(baseDir);

            names = new ArrayList<String>();
            if (assets != null && assets.length > 0) {
                for (String asset : assets) {
                    if (!INDEX_FILE.equals(asset))
                        names.add(asset);
                }
            }
        } catch (IOException e) {
            names = null;
        }
        return names;
    }

    /**
     * Prefers the index file, one name per line, which fixes which entries load; if it cannot be
     * opened or read, the folder listing is used instead. Returns null only when that fallback
     * fails too. The finally block swallows any failure from close.
     */
    private String[] readAssetIndex(String baseDir) {
        BufferedReader reader = null;
        List<String> lines = new ArrayList<String>();
        String[] index = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(baseDir
                    + File.separator
                    + INDEX_FILE)));
            String line;
            try {
                do {
                    line = reader.readLine();
                    if (line != null) {
                        lines.add(line);
                    }
                } while (line != null);
            } catch (IOException e1) {
                // unreadable index, fall back to the directory listing
                lines = listAssetNames(baseDir);
            }

        } catch (IOException e) {
            // there is no index for categories, so we have to get files from subdirectory

            lines = listAssetNames(baseDir);

        } finally {
            try {
                reader.close();
            } catch (Throwable t) {
            }
        }
        return lines != null ? lines.toArray(new String[lines.size()]) : index;
    }

    /**
     * Turns a category folder into a TattooCategory. The part after the first underscore names the
     * category and keys its resources: for 05_animals it looks up category_animals as string and
     * drawable, categoryLink_animals as subtitle and categoryPriority_animals as order.
     * getIdentifier gives 0 for a missing resource, which leaves the subtitle null and the order
     * at its default.
     */
    private TattooCategory loadCategory(String baseDir, final String c) throws IOException {
        // A folder name without an underscore throws ArrayIndexOutOfBoundsException here.
        String categoryName = c.split("_", 2)[1];
        String normalizedCategoryName = CATEGORY_PREFIX + categoryName;

        Log.i("test", "categoryName=" + categoryName);

        String categoryId = categoryName;
        int titleIdentifier = context.getResources().getIdentifier(normalizedCategoryName,
                "string", context.getPackageName());
        int imageIdentifier = context.getResources().getIdentifier(normalizedCategoryName,
                "drawable", context.getPackageName());

        String categorySubtitle = null;
        int linkIdentifier = context.getResources().getIdentifier(
                CATEGORY_LINK_PREFIX + categoryName,
                "string", context.getPackageName());
        if (linkIdentifier != 0) {
            categorySubtitle = context.getResources().getString(linkIdentifier);
        }

        Integer categoryOrder = null;
        int priorityIdentifier = context.getResources().getIdentifier(
                CATEGORY_PRIORITY_PREFIX + categoryName,
                "string",
                context.getPackageName());
        // A priority that is not an integer is logged and leaves the order unset.
        if (priorityIdentifier != 0) {
            try {
                categoryOrder = Integer.parseInt(context.getResources().getString(priorityIdentifier));
            } catch (NumberFormatException nfe) {
                Log.e("PicturesManager", "Failed to parse priority for category " + categoryName);
            }
        }

        TattooCategory category = new TattooCategory(categoryId, titleIdentifier, imageIdentifier);
        category.setSubtitle(categorySubtitle);
        if (categoryOrder != null) {
            category.setOrder(categoryOrder);
        }
        List<Tattoo> freeTattoos = loadTattoos(baseDir
                + File.separator
                + c
                + File.separator
                + FREE_DIR, true);

        List<Tattoo> proTattoos = loadTattoos(baseDir + File.separator
                + c
                + File.separator
                + PRO_DIR, false);

        // Free and pro tattoos share one list sorted by descending priority; Collections.sort is
        // stable, so at equal priority free tattoos stay before pro ones.
        freeTattoos.addAll(proTattoos);
        Collections.sort(freeTattoos, tattooComparator);

        UsageManager.saveNewTattooInstallDates(context, freeTattoos);

        category.addItems(freeTattoos.toArray(new Tattoo[freeTattoos.size()]));

        return category;
    }

    /* ASYNC */
    private List<TattooCategory> loadTattooCategories() {
        // Loads every entry of the tattoos asset folder, except the transparent image, as a
        // category. Any IOException becomes an unchecked IllegalArgumentException, which ends run
        // on the parsing thread. The elapsed time is logged in milliseconds.
        List<TattooCategory> result = new ArrayList<TattooCategory>();
        try {
            long before = System.nanoTime();

            String baseTattoosDir = TATTOOS_DIR;

            String[] files = readAssetIndex(baseTattoosDir);
            // Sorting by name sets the base order; mergeCategories later applies a stable sort by
            // getOrder, so categories with equal order stay in name order.
            Arrays.sort(files);

            for (String c : files) {
                if (!TRANSPARENT_FILE.equals(c)) {
                    result.add(loadCategory(baseTattoosDir, c));
                }
            }

            Log.i("test", "parsing assets time=" + ((System.nanoTime() - before) / 1000000) + " ms");
        } catch (IOException e) {
            throw new IllegalArgumentException("Error while getting pictures' paths", e);
        }
        return result;
    }

    /**
     * Parses each file name, without its extension, as priority_title_flag, then an optional new
     * marker, then tags. For 10_rose_color_new_leaf_red.png the parts are 10, rose, color, new,
     * leaf and red: priority 10, title rose, colour and new both true, tags leaf and red. The
     * third part is always consumed even when it is not color, so tags start at index 3, or at 4
     * after a new marker. Fewer than three parts, a non-numeric priority or a name without a dot
     * throws.
     */
    private List<Tattoo> loadTattoos(String baseDir, boolean free) throws IOException {
        String[] tattooFiles = readAssetIndex(baseDir);
        List<Tattoo> result = new ArrayList<Tattoo>(tattooFiles.length);
        for (String tf : tattooFiles) {
            String[] params = tf.substring(0, tf.lastIndexOf(".")).split("_");
            int priority = Integer.parseInt(params[0]);
            String title = params[1];
            boolean isColor = COLOR_TAG.equalsIgnoreCase(params[2]);
            boolean isNew = false;

            if (params.length > 3 && NEW_TAG.equalsIgnoreCase(params[3])) {
                isNew = true;
            }

            Tattoo tattoo = new AssetPicture(context.getAssets(),
                    baseDir + File.separator + tf,
                    title,
                    free, priority, isColor, isNew);

            for (int i = isNew ? 4 : 3; i < params.length; i++) {
                tattoo.getTags().add(params[i]);
            }
            result.add(tattoo);
        }

        return result;
    }

    /**
     * Runs only while UsageManager reports that an update is needed. It collects the ids of every
     * non-free tattoo, shuffles them, keeps at most four, stores them and clears the flag. With no
     * paid tattoos, an empty array is stored.
     */
    private void saveRandomPromotionIds(List<TattooCategory> loadedCategories) {

        if (UsageManager.isPromotionTattoosUpdateNeeded(context)) {

            List<String> ids = new LinkedList<String>();
            for (TattooCategory c : loadedCategories) {
                for (TattooItem item : c.getItems()) {
                    Tattoo tat = (Tattoo) item;
                    if (!tat.isFree()) {
                        ids.add(tat.getId());
                    }
                }
            }

            Collections.shuffle(ids);
            ids = ids.subList(0, Math.min(4, ids.size()));
            UsageManager.setPromotionTattoos(context, ids.toArray(new String[ids.size()]));
            UsageManager.setPromotionTattoosUpdateNeeded(context, false);
        }
    }

    /**
     * Inserts a new file at index 1, just after the create-tattoo entry that run places at index
     * 0, and returns true. It returns false when customCategory is null or empty. The new item is
     * not added to the previous/next chain.
     */
    public boolean addCustomTattoo(File f) {
        FilePicture custom = new FilePicture(f, f.getName(), true, 0, true, false);
        if (customCategory != null && customCategory.getItems().size() > 0) {
            customCategory.getItems().add(1, custom);
            return true;
        }
        return false;
    }

    /**
     * Parsing starts at once, so the catalogue is already loading before any getter is called.
     */
    public PicturesManager(Context c) {
        context = c;
        startParsing();
    }

    /**
     * Synchronized with the getters, so a new thread cannot start while one of them waits in join.
     * A call made during a parse is ignored; parsingThread is cleared only at the very end of run.
     */
    public synchronized void startParsing() {
        if (parsingThread == null) {
            parsingThread = new Thread(new Runnable() {

                // An extra category with a new id is added only if it has a localized title. For
                // an id already loaded, the extra entry replaces the order, subtitle, image path
                // and localized names, but its items are not copied. The list is then sorted by
                // descending order.
                protected void mergeCategories(List<TattooCategory> parentCategories,
                                               List<TattooCategory> subCategories) {
                    Map<String, TattooCategory> categoryMap = new HashMap<String, TattooCategory>();

                    for (TattooCategory category : parentCategories) {
                        categoryMap.put(category.getId(), category);
                    }

                    for (TattooCategory category : subCategories) {
                        if (!categoryMap.containsKey(category.getId())) {
                            if (category.getLocalizedTitle(context) != null) {
                                parentCategories.add(category);
                                categoryMap.put(category.getId(), category);
                            }
                            continue;
                        }

                        TattooCategory mainCategory = categoryMap.get(category.getId());
                        mainCategory.setOrder(category.getOrder());
                        mainCategory.setSubtitle(category.getSubtitle());
                        mainCategory.setImagePath(category.getImagePath());
                        mainCategory.setLocalizedNames(category.getLocalizedNames());
                    }

                    Collections.sort(parentCategories, categoryComparator);
                }

                // Union of the tags of every tattoo; duplicates collapse in the set.
                protected Set<String> collectTags(List<TattooCategory> categories) {
                    Set<String> keys = new HashSet<String>();

                    for (TattooCategory category : categories) {
                        for (TattooItem tattooItem : category.getItems()) {
                            Tattoo tattoo = (Tattoo) tattooItem;

                            keys.addAll(tattoo.getTags());
                        }
                    }

                    return keys;
                }

                // A tag used by some tattoo is kept only when a string resource tag_<key> exists.
                // Each extra tag is then added if its key is new; if the key is already present,
                // only its translations are copied onto the existing entry. Extra tags can
                // therefore add keys that no tattoo uses.
                protected Map<String, LocalizedString> buildTagMap(List<TattooCategory> categories,
                                                                   List<LocalizedString> tags) {
                    Map<String, LocalizedString> result = new HashMap<String, LocalizedString>();

                    Set<String> keys = collectTags(categories);
                    for (String key : keys) {
                        String tagResourceKey = TAG_PREFIX + key;

                        int identifier = context.getResources().getIdentifier(tagResourceKey,
                                "string", context.getPackageName());
                        if (identifier == 0) {
                            continue;
                        }

                        LocalizedString localizedTag = new LocalizedString(key, identifier);
                        result.put(key, localizedTag);
                    }

                    for (LocalizedString tag : tags) {
                        if (!result.containsKey(tag.getKey())) {
                            // Append tag
                            result.put(tag.getKey(), tag);
                        } else {
                            result.get(tag.getKey()).setTranslations(tag.getTranslations());
                        }
                    }

                    return result;
                }

                // Builds one circular chain over every category except a trailing promotion one.
                // previous starts at the last tattoo of the last non-empty category, so the first
                // tattoo links back to it. With A [a1, a2], B [b1] and a promotion last, previous
                // starts at b1 and the chain runs b1, a1, a2, b1. Promotion tattoos are the same
                // objects as in their own categories, so they are linked there.
                protected void linkTattoos(List<TattooCategory> categories, boolean promoCategoryActive) {
                    Tattoo previous = null;
                    // Initial link to last category
                    for (int i = categories.size() - (promoCategoryActive ? 2 : 1); i >= 0; i--) {
                        List<TattooItem> tattoos = categories.get(i).getItems();
                        if (!tattoos.isEmpty()) {
                            previous = (Tattoo) tattoos.get(tattoos.size() - 1);
                            break;
                        }
                    }

                    // There is nothing to link when every scanned category is empty.
                    if (previous == null) {
                        return;
                    }

                    for (int i = 0; i < categories.size() - (promoCategoryActive ? 1 : 0); i++) {
                        List<TattooItem> tattoos = categories.get(i).getItems();
                        for (TattooItem item : tattoos) {
                            Tattoo tattoo = (Tattoo) item;
                            previous.setNext(tattoo);
                            tattoo.setPrevious(previous);
                            previous = tattoo;
                        }
                    }
                }

                @Override
                public void run() {
                    categories = loadTattooCategories();

                    Set<String> filePaths = new HashSet<String>();
                    for (TattooCategory category : categories) {
                        for (TattooItem tattoo : category.getItems()) {
                            filePaths.add(((Tattoo) tattoo).getId());
                        }
                    }

                    // usedPaths is a copy taken before purchased tattoos are added to filePaths,
                    // so it holds only ids from the asset folders.
                    usedPaths = new HashSet<String>(filePaths);

                    ExtraTattoosContentHelper availableTattoosHelper = new ExtraTattoosContentHelper();
                    TattooLibraryApp app = (TattooLibraryApp) context.getApplicationContext();

                    // Merging comes first, so purchased tattoos can be placed into categories that
                    // only the extra content defines.
                    mergeCategories(categories, availableTattoosHelper.getExtraCategories(app));

                    Map<String, List<Tattoo>> purchasedTattoos = availableTattoosHelper
                            .getPurchasedTattoos(app);

                    // Purchases for a category id not in the list are dropped, and a purchased
                    // tattoo whose id is already present is skipped. Each category with purchases
                    // is re-sorted by priority.
                    for (TattooCategory category : categories) {
                        List<Tattoo> purchasedCategoryTattoos = purchasedTattoos.get(category
                                .getId());
                        if (purchasedCategoryTattoos == null || purchasedCategoryTattoos.isEmpty()) {
                            continue;
                        }

                        for (Tattoo tattoo : purchasedCategoryTattoos) {
                            if (!filePaths.contains(tattoo.getId())) {
                                filePaths.add(tattoo.getId());
                                category.addItems(tattoo);
                            }
                        }

                        Collections.sort(category.getItems(), tattooComparator);
                    }

                    tags = buildTagMap(
                            categories,
                            availableTattoosHelper.getExtraTags(app));

                    boolean promoCategoryActive = false;
                    // The promotion category is drawn from the full list after purchases are
                    // merged, and it goes last only if it has items.
                    if (FeatureFlags.isPromotionEnabled(context)) {
                        TattooCategory promotions = createPromotionCategory(categories);
                        if (!promotions.getItems().isEmpty()) {
                            categories.add(promotions);
                            promoCategoryActive = true;
                        }
                    }

                    // Empty categories are dropped before the custom category is added, so the
                    // custom category is kept even with no files.
                    Iterator<TattooCategory> it = categories.iterator();
                    while (it.hasNext()) {
                        TattooCategory c = it.next();
                        if (c.getItems().isEmpty()) {
                            it.remove();
                        }
                    }

                    customCategory = null;
                    if (((TattooLibraryApp) context.getApplicationContext()).isCustomTattoosEnabled()) {
                        customCategory = createCustomCategory();
                        // Goes before the promotion category, which linkTattoos expects last.
                        categories.add(promoCategoryActive ? categories.size() - 1 : categories.size(), customCategory);
                    }

                    // Linking is done before the create-tattoo entry is inserted, so that entry is
                    // never part of the chain.
                    linkTattoos(categories, promoCategoryActive);

                    if (customCategory != null) {
                        BundledTattoo customTattoo = new BundledTattoo(AppResources.Drawables.create_tattoo,
                                CUSTOM_TYPE,
                                context.getString(AppResources.StringRes.create_tattoo_label));

                        customCategory
                                .getItems().add(0, customTattoo);
                    }

                    for (TattooCategory category : categories) {
                        category.setFallbackImageResId(AppResources.Drawables.category_fallback);
                    }

                    // onParsed runs on the parsing thread while parsingThread is still set.
                    onParsed();

                    parsingThread = null;
                }
            });

            parsingThread.start();
        }
    }

    /**
     * Empty hook for subclasses, called at the end of each parse.
     */
    protected void onParsed() {

    }

    /**
     * Downloaded content changed: the catalogue is read again.
     */
    public void onConfigUpdated() {
        // Has no effect while a parse is running, so changed content is read only by a later call.
        startParsing();
    }

    /**
     * Waits for a running parse while holding the lock, so no new parse can start meanwhile. If
     * join throws, the error is logged and the current field is returned, which may be null or
     * left from an earlier parse.
     */
    public synchronized List<TattooCategory> getCategories() {
        if (parsingThread != null) {
            try {
                parsingThread.join();
            } catch (Throwable t) {
                Log.e("PicturesManager", "Error while joining parsing thread", t);
            }
        }
        return categories;
    }

    /**
     * Uses the same wait as getCategories, then returns the tag map.
     */
    public synchronized Map<String, LocalizedString> getTags() {
        if (parsingThread != null) {
            try {
                parsingThread.join();
            } catch (Throwable t) {
                Log.e("PicturesManager", "Error while joining parsing thread", t);
            }
        }
        return tags;
    }

    /**
     * Uses the same wait, then returns the asset tattoo ids from the last finished parse.
     */
    public synchronized Set<String> getUsedPaths() {
        if (parsingThread != null) {
            try {
                parsingThread.join();
            } catch (Throwable t) {
                Log.e("PicturesManager", "Error while joining parsing thread", t);
            }
        }
        return usedPaths;
    }

    /**
     * Loads the transparent image that loadTattooCategories skips, as a free asset tattoo with
     * priority 0.
     */
    public Tattoo createTransparentTattoo() {
        return new AssetPicture(context.getAssets(), TATTOOS_DIR + File.separator
                + TRANSPARENT_FILE, "transparent", true, 0, false, false);
    }

    /**
     * Returns the tattoo at index only if the index is in range and the tattoo is free and either
     * already loaded or loaded now by PictureLoader; otherwise returns null.
     */
    protected Tattoo getTattooIfAvailable(int index, List<TattooItem> list) {
        if (index >= 0 && index < list.size()) {
            Tattoo tattoo = (Tattoo) list.get(index);
            if (tattoo.isFree()) {
                if (tattoo.isLoaded() || PictureLoader.loadTattoo(context, tattoo)) {
                    return tattoo;
                }
            }
        }

        return null;
    }

    /**
     * Searches the first category outward from its middle for a usable free tattoo. For five
     * items, middle is 2 and the indices are tried as 2, 2, 1, 3, 0, 4; the loop runs middle + 1
     * times, so every index is reached. An empty first category gives null.
     */
    public Tattoo findMiddleTattoo() {
        List<TattooCategory> categories = getCategories();
        List<TattooItem> list = categories.get(0).getItems();
        int middle = list.size() / 2;
        for (int i = 0; i < middle + 1;) {
            Tattoo tattoo = getTattooIfAvailable(middle - i, list);
            if (tattoo != null) {
                return tattoo;
            }

            tattoo = getTattooIfAvailable(middle + i, list);
            if (tattoo != null) {
                return tattoo;
            }

            i++;
        }

        return null;
    }

    /**
     * Linear search over all categories. A match that is not yet loaded is loaded first and
     * returned whether or not that load succeeds. Returns null when no id matches.
     */
    public Tattoo findTattooById(String id) {
        List<TattooCategory> categories = getCategories();
        for (TattooCategory category : categories) {
            for (TattooItem item : category.getItems()) {
                Tattoo tattoo = (Tattoo) item;
                if (id.equals(tattoo.getId())) {
                    if (!tattoo.isLoaded()) {
                        PictureLoader.loadTattoo(context, tattoo);
                    }
                    return tattoo;
                }
            }
        }

        return null;
    }
}
