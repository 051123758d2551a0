package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Base class that handles managing of config data:
 * downloading and saving/loading in shared preferences
 */
public class ConfigDataManager {
	/**
	 * Address sources for the two-stage mode: list files give config addresses, and the defaults
	 * are used when every list fails or comes back empty.
	 */
	public static class ConfigListsAddresses {
		public final String[] listsAddresses;
		public final boolean shuffleListsAddresses;
		public final boolean shuffleConfigAddresses;
		public final String[] defaultConfigAddresses;
		
		public ConfigListsAddresses(String[] listsAddresses) {
			// With no default addresses, a failed list fetch ends with zero config addresses, so
			// the download reports failure.
			this(listsAddresses, true, true, new String[0]);
		}
		
		public ConfigListsAddresses(String[] listsAddresses , String[] defaultConfigAddresses) {
			this(listsAddresses, true, true, defaultConfigAddresses);
		}
		
		/**
		 * 
		 * @param listsAddresses addresses of plain text files with config addresses in separate lines
		 * @param shuffleListsAddresses should ordering of listsAddresses be random or not
		 * @param shuffleConfigAddresses should ordering of config addresses in fetched list of configs be random or not
		 * @param defaultConfigAddresses addresses of config files that will be used if none of addreses from listsAddresses returned valid file
		 */
		public ConfigListsAddresses(String[] listsAddresses, boolean shuffleListsAddresses, boolean shuffleConfigAddresses, String[] defaultConfigAddresses) {
			this.listsAddresses = listsAddresses;
			this.shuffleListsAddresses = shuffleListsAddresses;
			this.shuffleConfigAddresses = shuffleConfigAddresses;
			this.defaultConfigAddresses = defaultConfigAddresses;
		}
	}
	
	public static interface ConfigDataListener {
		
		/**
		 * Method called after config entries and their additional data are downloaded. By returning list of configs it is possible to
		 * filter or change obtained information from config.
		 * @param configManager instance that fetched config entries
		 * @param configEntries fetched config entries
		 * @return configuration to be persisted, when empty list is returned data from this config won't be persisted
		 */
		public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configManager, List<Map<String, String>> configEntries);
		
		/**
		 * Method called after finished downloading and saving config in shared preferences
		 * @param configManager instance that fetched config entries
		 * @param configEntries persisted config entries
		 */
		public void onConfigEntriesPersisted(ConfigDataManager configManager, List<Map<String, String>> configEntries);
		
		/**
		 * Called when downloading config fails
		 * @param configManager instance that tried to fetch config
		 */
		public void onConfigDownloadingFailed(ConfigDataManager configManager);
	}
	
	public static class AdditionalDataDownloadConfiguration {
		/**
		 * Suffix that will be added to {@link #keyWithAddress} to get key that contains checksum for additional data file
		 */
		public static final String CHECKSUM_SUFFIX = "HashMd5".toLowerCase(Locale.US);
		
		/**
		 * label in downloaded config file that contains address for additionalData file
		 */
		public final String keyWithAddress;
		/**
		 * Existing files with the same name as files download destination will be overwritten.
		 */
		public final File downloadDirectory;
		/**
		 * If turned on downloading file will be preceded by checking if existing file is the same as the one on the server
		 * by comparing MD5 checksum from config or content-length with file length
		 */
		public final boolean predownloadCheckEnabled;
		
		public AdditionalDataDownloadConfiguration(String keyWithAddress, File downloadDirectory, boolean predownloadCheckEnabled) {
			// Lower-cased so lookups match the parsed config keys, which are always lower-case.
			this.keyWithAddress = keyWithAddress.toLowerCase(Locale.US);
			this.downloadDirectory = downloadDirectory;
			this.predownloadCheckEnabled = predownloadCheckEnabled;
		}
		
		/**
		 * Destination file for downloaded file. Uses random file name if address is null.
		 * @param address address of file to download
		 * @return destination file for downloaded file
		 */
		public File getDownloadDestinationFile(String address) {
			try {
				String[] addressParts = address.split("/");
				String fileName = addressParts[addressParts.length - 1];
				
				// make sure that download directory exists
				downloadDirectory.mkdirs();
				return new File(downloadDirectory, fileName);
			} catch (Throwable ex) {
				// in case if address is null, we can randomly create file in this directory
				try {
					// A null address makes split throw, so a random name such as "<uuid>.tmp" is
					// used instead and the method still returns a file.
					return new File(downloadDirectory, UUID.randomUUID().toString() + ".tmp");
				} catch(Throwable ex2) {
					return null;
				}
			}
		}
		
		/**
		 * Label that will be used to calculate to what property name downloaded file path will be persisted
		 * By default it returns {@link #keyWithAddress}+'_filepath'
		 * @return label for filepath of additional file
		 */
		public String getDownloadFilePersistanceLabel() {
			return keyWithAddress + "_filepath";
		}
		
		/**
		 * Method obtains label for checksum of file from config
		 * By default it returns {@link #keyWithAddress}+CHECKSUM_SUFFIX
		 * @return {@link #keyWithAddress}+CHECKSUM_SUFFIX
		 */
		protected String getFileToDownloadedChecksumLabel(){
			return keyWithAddress + CHECKSUM_SUFFIX;
		}
		
		/**
		 * Method returns checksum of file from config. Should return null if label wasn't found.
		 * @param config
		 * @return checksum from config of file to download
		 */
		public String getFileToDownloadedChecksum(Map<String,String> config) {
			return config.get(getFileToDownloadedChecksumLabel());
		}
		
		/**
		 * @return Temporary destination file of downloaded file, before it is moved to destination file.
		 * returns null if getDownloadDestinationFile is returning null
		 */
		public File getTempDownloadDestinationFile(String address) {
			File destFile = getDownloadDestinationFile(address);
			if(destFile == null) return null;
			
			// The temp file sits beside the destination with a "tmp_" prefix, so a download never
			// overwrites the live file until it is moved.
			return new File(destFile.getParentFile(), "tmp_" + destFile.getName());
		}
		
		/**
		 * Verifies if {@link #predownloadCheckEnabled } is {@value true} and checks 
		 * if MD5 checksum on local file matches the given checksum.
		 * @param file local file
		 * @param checksum md5 checksum
		 * @param configMap configuration map 
		 * @return true when checksums are the same
		 */
		public boolean isExistingFileUpToDateBeforeConnection(File file, String checksum,  Map<String,String> configMap) {
			// Returns false when the checks are off, there is no checksum in the config, or there
			// is no local file, so the download goes ahead.
			if(predownloadCheckEnabled && checksum != null && file != null && file.exists()) {
				String localChecksum = null;
				
				try {
					localChecksum = HashHelper.calculateMD5(file);
				} catch (IOException e) {
					Log.e("AdditionalDataDownloadConfiguration", "Calculating checksum has failed", e);
				}
				
				// A failed hash leaves localChecksum null, and equalsIgnoreCase(null) is false, so
				// the file is downloaded again.
				return checksum.equalsIgnoreCase(localChecksum);
			} else return false;
		}
		
		/**
		 * Verifies if file is up to date with online file. Assumes that file already exists.
		 * Currently it is verifying only if file length is the same as content length of file on the server.
		 * 
		 * @return true if connection<b>can be closed</b> without downloading it
		 */
		public boolean isExistingFileUpToDate(URLConnection fileConnection, File destinationFile) {
			// getContentLength is -1 when the server sends no length, and a file length is never
			// -1, so the file is then always downloaded.
			return predownloadCheckEnabled && destinationFile.length() == fileConnection.getContentLength();
		}
		
		/**
		 * Method is called when downloading process fails 
		 * @param additionalData config containing addresses of files to download
		 * @return true if it is possible to continue or false if it should be stopped
		 */
		public boolean onDownloadingError(Map<String, String> additionalData) {
			// By default one failed file stops the whole entry. Override this and return true to
			// keep the entry without that file.
			return false;
		}
	}
	
	protected Context context;
	protected String[] configAddresses;
	protected ConfigListsAddresses configListsAddresses;
	protected boolean disableNotification;
	
	/**
	 * Determines if we are downloading config cnontent
	 */
	protected boolean downloadInProgress;
	
	/**
	 * Each configuration is applied to every config entry, in list order, while downloading and
	 * while moving files.
	 */
	protected List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new LinkedList<AdditionalDataDownloadConfiguration>();
	
	protected String sharedPreferencesName;
	
	private static final String ID_SEPARATOR = "_";
    private static final String ID_PREFIX = "ID=";
    
    /**
     * This constructor shuffles the addresses, so the first reachable server is picked at random.
     */
    public ConfigDataManager(Context context, String[] configAddresses, String sharedPreferencesName) {
    	this(context, configAddresses, true, sharedPreferencesName);
    }
    
	public ConfigDataManager(Context context, String[] configAddresses, boolean shuffleConfigAddresses, String sharedPreferencesName) {
		this.context = context;
		if(shuffleConfigAddresses) {
			// The addresses are copied before shuffling, so the caller's array keeps its order.
			List<String> addressList = new ArrayList<String>(Arrays.asList(configAddresses));
			Collections.shuffle(addressList);
			this.configAddresses = addressList.toArray(new String[addressList.size()]);
		} else {
			this.configAddresses = configAddresses;
		}
		
		
		this.sharedPreferencesName = sharedPreferencesName;
	}
	
	public ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String sharedPreferencesName) {
		this.context = context;
		this.configListsAddresses = configListsAddresses;
		this.sharedPreferencesName = sharedPreferencesName;
	}
	
	public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
		return additionalDownloadConfigurations;
	}
	
	/**
	 * Entry point method to download all possible items
	 * @return false if downloading data failed, true otherwise
	 */
	protected boolean downloadAdditionalData(ConfigDownloadTask downloader, Map<String, String> config) {
		// The download goes to the temp file, and moveTempFilesToDestinationFiles later moves it
		// into place. The persisted path stays the temp path until that move replaces it.
		for(final AdditionalDataDownloadConfiguration downloadConfiguration: additionalDownloadConfigurations) {
			boolean downloadSuccessful;
			final String address = config.get(downloadConfiguration.keyWithAddress);
			
			File destinationFile = downloadConfiguration.getDownloadDestinationFile(address);
			String fileChecksum = downloadConfiguration.getFileToDownloadedChecksum(config);
			
			boolean skipDownloading = downloadConfiguration.isExistingFileUpToDateBeforeConnection(destinationFile, fileChecksum, config);
						
			if(!skipDownloading) {
				downloadSuccessful = false;
				// With a null address nothing is fetched, so the entry fails unless the
				// pre-download check already skipped it.
				if(address != null) {
					destinationFile = downloadConfiguration.getTempDownloadDestinationFile(address);
					
					downloadSuccessful = downloader.downloadFile(address, destinationFile, new ConfigDownloadTask.FileDownloadListener() {
						
						@Override
						public boolean onConnectionOpened(ConfigDownloadTask configDownloadTask, URLConnection fileConnection) {
							// skipping downloading if existing file is up to date
							return !downloadConfiguration.isExistingFileUpToDate(fileConnection, downloadConfiguration.getDownloadDestinationFile(address));
						}
					});
				}
			} else {
				downloadSuccessful = true;
			}
			
			if(downloadSuccessful){
				// adding to data for saving file path
				config.put(downloadConfiguration.getDownloadFilePersistanceLabel(), destinationFile.getAbsolutePath());
			} else {
				// Returning false here drops the whole entry, and any later configurations for it
				// are not tried.
				if(!downloadConfiguration.onDownloadingError(config)){
					return false;
				};
			}
		}
		
		return true;
	}
	
	protected SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
	}
	
	public boolean isDisableNotification() {
		return disableNotification;
	}

	/**
	 * @param disableNotification the disableNotification to set
	 */
	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}
	
	/**
	 * public getter for {@link #downloadInProgress}
	 * @return downloadInProgress {@link #downloadInProgress}
	 */
	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	/**
	 * public setter for {@link #downloadInProgress}
	 * @param downloadInProgress 
	 */
	public void setDownloadInProgress(boolean downloadInProgress) {
		this.downloadInProgress = downloadInProgress;
	}
	
	/**
	 * Creates ready to use {@link ConfigDownloadTask}.
	 */
	private ConfigDownloadTask createConfigDownloadTask(ConfigDownloadTask.ConfigDownloadListener configDownloadListener) {
		if(configListsAddresses != null) {
			return new ConfigDownloadTask(context, configListsAddresses, configDownloadListener);
		} else {
			return new ConfigDownloadTask(context, configAddresses, configDownloadListener);
		}
	}
	
	public void clearPersistedData() {
		SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences().edit();
		sharedPreferencesEditor.clear();
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * Downloads config and saves it in shared preferences
	 * @param configDataListener
	 */
	public void downloadConfigurationAsync(final ConfigDataListener configDataListener) {
		// The listener keeps state for a single run, so each call builds a new task and listener.
		ConfigDownloadTask configDownloader = createConfigDownloadTask(new ConfigDownloadTask.ConfigDownloadListener() {
			
			private boolean downloadSuccessful;
			private List<Map<String, String>> persistedEntries = new ArrayList<Map<String,String>>();

			@Override
			public void onFinished(ConfigDownloadTask configDownloadTask) {
				// Cleared on the UI thread from onFinished, even after a failure, so a new
				// download can start.
				downloadInProgress = false;
				// After a failure only onConfigDownloadingFailed is called, never
				// onConfigEntriesPersisted.
				if(configDataListener != null && downloadSuccessful){
					configDataListener.onConfigEntriesPersisted(ConfigDataManager.this, persistedEntries);
				}
			}
			
			@Override
			public void onEntriesDownloaded(ConfigDownloadTask configDownloadTask, List<Map<String, String>> configEntries) {
				persistedEntries = ConfigDataManager.this.onEntriesDownloaded(configDownloadTask, configEntries, configDataListener);
				
				downloadSuccessful = true;
			}
			
			@Override
			public boolean onConfigDownloaded(ConfigDownloadTask configDownloadTask, String config) {
				// cannot allow to process data by default ConfigDataManager
				return false;
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDownloadTask configDownloadTask) {
				Log.e("ConfigDataManager", "Downloading config has failed");
				if(configDataListener != null) {
					configDataListener.onConfigDownloadingFailed(ConfigDataManager.this);
				}
			}
		});
		downloadInProgress = true;
		// Runs on the parallel executor, so it does not wait behind other AsyncTasks.
		AsyncTaskHelper.executeAsyncTaskParallel(configDownloader, new Void[0]);
	}
	
	/**
	 * Method is called after successful download of config file
	 */
	protected List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask configDownloadTask, List<Map<String, String>> configEntries, ConfigDataListener configDataListener) {
		List<Map<String, String>> persistedEntries = new ArrayList<Map<String,String>>();
		List<Map<String, String>> finalConfigEntries;
		
		for(Map<String, String> configEntry: configEntries) {
			if(downloadAdditionalData(configDownloadTask, configEntry)) {
				persistedEntries.add(configEntry);
			}
		}
		
		if(configDataListener != null) {
			finalConfigEntries = configDataListener.onConfigEntriesObtained(this, persistedEntries);
		} else finalConfigEntries = persistedEntries;
		
		// Old data is always replaced. An empty list from the listener leaves the preferences
		// empty.
		saveInSharedPreferences(finalConfigEntries, true);
		
		return finalConfigEntries;
	}
	
	/**
	 * Moves all temporary files in all additionalDownloadConfigurations to destination files, assuming that request is finished
	 * @param config
	 */
	protected void moveTempFilesToDestinationFiles(Map<String,String> config) {
		for(AdditionalDataDownloadConfiguration additionalDataDownload: additionalDownloadConfigurations) {
			String address = config.get(additionalDataDownload.keyWithAddress);
			File tempFile = additionalDataDownload.getTempDownloadDestinationFile(address);
			File destinationFile = additionalDataDownload.getDownloadDestinationFile(address);
			
			// The old destination is deleted first, because renameTo may fail when the target
			// exists.
			if(tempFile.exists()) {
				destinationFile.delete();
				tempFile.renameTo(destinationFile);
			}
			
			// Puts the final path in place of the temp path, so preferences point to the moved
			// file.
			if(destinationFile.exists()) {
				config.put(additionalDataDownload.getDownloadFilePersistanceLabel(), destinationFile.getAbsolutePath());
			}
		}
	}
	
	protected void saveInSharedPreferences(SharedPreferences.Editor sharedPreferencesEditor, int packId, Map<String, String> config) {
    	for(Map.Entry<String,String> configEntry : config.entrySet()) {
    		// The key format is "ID=<packId>_<key>". For pack 2 and key "url" it is "ID=2_url".
    		// fromSharedPreferences splits the key at the first '_', so the config key may itself
    		// contain '_'.
    		sharedPreferencesEditor.putString(ID_PREFIX + packId + ID_SEPARATOR + configEntry.getKey(), configEntry.getValue());
    	}
	}

    protected synchronized void saveInSharedPreferences(List<Map<String, String>> config, boolean cleanOldData) {
    	if(cleanOldData)
    		clearPersistedData();
    	
    	SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences().edit();
    	
    	// The list index becomes the pack id, so packs load back in the same order.
    	for(int i = 0; i < config.size(); i++) {
    		Map<String,String> configEntry = config.get(i);
    		
    		moveTempFilesToDestinationFiles(configEntry);
    		
    		saveInSharedPreferences(sharedPreferencesEditor, i, configEntry);
    	}
    	sharedPreferencesEditor.commit();
    }
    
    public synchronized List<Map<String, String>> fromSharedPreferences() {
		Map<Integer, Map<String,String>> packs = new HashMap<Integer, Map<String,String>>();
		int maxPackIndex = -1;
		
		for(Map.Entry<String,?> data : getSharedPreferences().getAll().entrySet()) {
			// The limit of 2 keeps any '_' in the config key inside idSplit[1].
			String[] idSplit = data.getKey().split(ID_SEPARATOR, 2);
			
			if(!(data.getValue() instanceof String) || idSplit.length < 2 || !idSplit[0].startsWith(ID_PREFIX)) {
				continue;
			}
			
			// Throws NumberFormatException if a stored key such as "ID=x_..." has a prefix that is
			// not a number.
			int packId = Integer.parseInt(idSplit[0].substring(ID_PREFIX.length()));
			
			Map<String,String> pack;
			if(packs.containsKey(packId)) {
				pack = packs.get(packId);
			} else {
				pack = new HashMap<String, String>();
			}
			
			// Put packs in temporary collection
			pack.put(idSplit[1], data.getValue().toString());
			packs.put(packId, pack);
			
			// Find biggest pack id
			maxPackIndex = Math.max(maxPackIndex, packId);
		}
		
		// Convert from temporary collection to final list, now empty packs are valid packs too
		List<Map<String, String>> cfgList = new ArrayList<Map<String,String>>(maxPackIndex+1);
		for(int i = 0; i <= maxPackIndex; i++) {
			if(packs.containsKey(i)) {
				cfgList.add(packs.get(i));
			} else {
				cfgList.add(new HashMap<String, String>());
			}
		}
		
		return cfgList;
	}
}
