/*
 * Extends the base config download to order the additional-data downloads for entries, but only
 * while the cache is enabled. That requires no extra tattoos downloaded yet and the app's
 * config-cache flag. A name→entry map in insertion order acts as a queue popped from its end, and
 * touchEntry moves a name to that end, so touched entries download sooner. Each finished entry is
 * reported by name through OnEntryDownloadedListener. When the cache is disabled, the base class
 * handles everything.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TattooConfigDataManager extends ConfigDataManager {

  /**
   * Its end holds the entry most recently put or touched, which removeLastEntry takes first.
   * Access goes through synchronized methods on this object.
   */
  protected LinkedHashMap<String, Map<String, String>> entryCache = new LinkedHashMap<String, Map<String, String>>();

  protected synchronized void clearCache() {

    entryCache.clear();
  }

  protected synchronized boolean containsCachedEntry(Map<String, String> item) {

    // containsValue compares maps by content, so a different instance with equal entries also
    // counts.
    return entryCache.containsValue(item);
  }

  protected TattooLibraryApp getApp() {

    return ((TattooLibraryApp) context.getApplicationContext());
  }

  protected boolean isCacheEnabled() {

    return isAllowed() && getApp().isConfigCacheEnabled();
  }

  @Override
  protected boolean downloadAdditionalData(ConfigDownloadTask task, Map<String, String> data) {

    // Temp files are moved even when the download returned false. The listener is told only if the
    // entry has a "name" and a listener is set.
    boolean downloaded = super.downloadAdditionalData(task, data);
    if (isCacheEnabled()) {
      moveTempFilesToDestinationFiles(data);
      String entryName = data.get("name");
      if (entryName != null && callback != null) {
        callback.onEntryReady(entryName, downloaded);
      }
    }
    return downloaded;
  }

  protected boolean isAllowed(){

    return UsageManager.getExtraTattoosDownloadedCount(context) == 0;
  }

  /**
   * Re-inserting moves the entry to the end, so the pop loop in onEntriesDownloaded downloads it
   * next. Returns false for unknown names, including entries already popped.
   */
  public synchronized boolean touchEntry(String name) {

    Map<String, String> value = entryCache.remove(name);
    if (value == null) {

      return false;
    } else {

      entryCache.put(name, value);
      return true;
    }
  }

  protected synchronized void putCachedEntry(String name, Map<String, String> item) {

    entryCache.put(name, item);
  }

  protected synchronized Map<String, String> removeLastEntry() {

    Map<String, String> item = null;
    // LinkedHashMap has no direct access to its last entry, so this walks to the end and removes
    // that entry through the iterator. Returns null when empty, which ends the pop loop.
    Iterator<Map<String, String>> i = entryCache.values().iterator();
    while(i.hasNext()) {
      item = i.next();
    }
    if (item != null) {
      i.remove();
    }
    return item;
  }

  /**
   * Notified from downloadAdditionalData only while the cache is enabled.
   */
  protected OnEntryDownloadedListener callback;

  public TattooConfigDataManager(Context context, String[] lists, String cacheKey) {
    super(context, lists, cacheKey);
  }

  public TattooConfigDataManager(Context context, String[] lists, boolean isGoogleDrive, String cacheKey) {
    super(context, lists, isGoogleDrive, cacheKey);
  }

  public TattooConfigDataManager(Context context, ConfigListsAddresses addressesProvider, String cacheKey) {
    super(context, addressesProvider, cacheKey);
  }

  public void setCallback(OnEntryDownloadedListener callback) {
    this.callback = callback;
  }

  public interface OnEntryDownloadedListener {
    void onEntryReady(String name, boolean success);
  }

  @Override
  protected List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask downloadTask, List<Map<String, String>> items, ConfigDataListener callback) {
    if (isCacheEnabled()) {
      List<Map<String, String>> extendedData = new ArrayList<Map<String, String>>();

      // Record the destination file of each additional download
      for (Map<String, String> origItem : items) {
        // Path keys go on a copy, so the items used for downloading below stay unchanged.
        Map<String, String> extendedItem = new HashMap<String, String>(origItem);
        extendedData.add(extendedItem);

        for (AdditionalDataDownloadConfiguration configuration : additionalDownloadConfigurations) {
          String downloadedFileName = origItem.get(configuration.keyWithAddress);
          File destinationFile = configuration.getDownloadDestinationFile(downloadedFileName);

          // Stores the absolute destination path of each configured download under that
          // configuration's persistence label.
          extendedItem.put(configuration.getDownloadFilePersistanceLabel(), destinationFile.getAbsolutePath());
        }
      }
      // Save the extended data into shared preferences
      saveInSharedPreferences(extendedData, true);

      // Items with a category key are downloaded first
      Set<Map<String, String>> categorizedItems = new LinkedHashSet<Map<String, String>>();
      // A LinkedHashSet keeps list order and merges entries whose contents are equal.
      for (Map<String, String> item : items) {
        if (item.get("categorykey") != null) {
          categorizedItems.add(item);
        }
      }
      // Refill the cache with the named entries
      clearCache();
      for (Map<String, String> item : items) {
        String name = item.get("name");
        if (name != null) {
          putCachedEntry(name, item);
        }
      }
      // Every named item was just cached, so this set ends up holding the nameless, uncategorized
      // items.
      Set<Map<String, String>> conceivableUncategorizedItems = new LinkedHashSet<Map<String, String>>();
      for (Map<String, String> item : items) {
        if (!categorizedItems.contains(item) && !containsCachedEntry(item)) {
          conceivableUncategorizedItems.add(item);
        }
      }
      
      getApp().getTattooManager().onConfigUpdated();
      List<Map<String, String>> savedItems = new ArrayList<Map<String, String>>();
      List<Map<String, String>> output = savedItems;
      
      // 1. Download categorized items
      for (Map<String, String> item : categorizedItems) {
        if (downloadAdditionalData(downloadTask, item)) {
          savedItems.add(item);
        }
      }
      // 2. Download cached entries, taking them from the end of the cache
      for (Map<String, String> item = removeLastEntry(); item != null; item = removeLastEntry()) {
        // Categorized entries were already tried in step 1, so popping them here only discards
        // them.
        if (!categorizedItems.contains(item) && downloadAdditionalData(downloadTask, item)) {
          savedItems.add(item);
        }
      }
      // 3. Download the remaining items
      for (Map<String, String> item : conceivableUncategorizedItems) {
        if (downloadAdditionalData(downloadTask, item)) {
          savedItems.add(item);
        }
      }
      
      if (callback != null) {
        // The listener may replace the list that is saved and returned.
        output = callback.onConfigEntriesObtained(this, output);
      }
      // Save the final list of data.
      saveInSharedPreferences(output, true);
      return output;
    } else {
      // base implementation
      return super.onEntriesDownloaded(downloadTask, items, callback);
    }
  }
}
