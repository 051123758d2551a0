package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

/**
 * Listener used to notify client about communication with content data server.
 */
public interface ContentDataListener extends Parcelable {
	
	/**
	 * Called when content data server operation failed.
	 * 
	 * @param context Context object.
	 * @param dataManager Data manager with settings/last errors/etc.
	 */
	@SuppressWarnings("rawtypes")
	void onDownloadingFailed(Context context, ConfigDataManager dataManager);
	
	/**
	 * Called when content data are obtained and parsed from server.
	 * 
	 * @param context Context object.
	 * @param dataManager Data manager with settings/last errors/etc.
	 * @param entries Parsed data obtained from server.
	 * @return Entries after filtering.
	 */
	List<Map<String, String>> onEntriesObtained(Context context, @SuppressWarnings("rawtypes") ConfigDataManager dataManager, List<Map<String, String>> entries);
	
	/**
	 * Called when content data parsed from server are saved to storage (data can be different than obtained in {@link #onEntriesObtained(Context, ConfigDataManager, List)}). 
	 * 
	 * @param context Context object.
	 * @param dataManager Data manager with settings/last errors/etc.
	 * @param entries Parsed and saved data.
	 */
	void onEntriesPersisted(Context context, @SuppressWarnings("rawtypes") ConfigDataManager dataManager, List<Map<String, String>> entries);
	
}
