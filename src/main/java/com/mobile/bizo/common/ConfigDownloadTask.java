package com.mobile.bizo.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads the config text once and hands it, or its parsed entries, to the listener on the
 * background thread. onFinished runs on the UI thread.
 */
public class ConfigDownloadTask extends AsyncTask<Void, Void, Void> {
	
	public static interface ConfigDownloadListener {
		
		/**
		 * 
		 * @param configDownloadTask
		 * @param config downloaded config content
		 * @return true if config was processed already. If returns false, config is parsed and its entries are forwarded
		 * to {@link #onEntriesDownloaded(ConfigDownloadTask, List)}.
		 */
		public boolean onConfigDownloaded(ConfigDownloadTask configDownloadTask, String config);
		public void onEntriesDownloaded(ConfigDownloadTask configDownloadTask, List<Map<String,String>> configEntries);
		public void onFinished(ConfigDownloadTask configDownloadTask);
		public void onConfigDownloadingFailed(ConfigDownloadTask configDownloadTask);
	}
	
	public static interface FileDownloadListener {
		
		/**
		 * 
		 * @param configDownloadTask
		 * @param fileConnection opened connection to the file
		 * @return if returns false downloading will be skipped and treated as successful
		 */
		public boolean onConnectionOpened(ConfigDownloadTask configDownloadTask, URLConnection fileConnection);
	}
	
	private Context context;
	private String[] configAddresses;
	private ConfigDataManager.ConfigListsAddresses configListsAddresses;
	private ConfigDownloadListener listener;
	
	public ConfigDownloadTask(Context context, String[] configAddresses, ConfigDownloadListener listener) {
		this(context, listener);
		this.configAddresses = configAddresses;
	}

	public ConfigDownloadTask(Context context, ConfigDataManager.ConfigListsAddresses configListsAddresses, ConfigDownloadListener listener) {
		this(context, listener);
		this.configListsAddresses = configListsAddresses;
	}
	
	private ConfigDownloadTask(Context context, ConfigDownloadListener listener) {
		this.context = context;
		this.listener = listener;
		if(listener == null) {
			throw new IllegalArgumentException("ConfigDownloadListener cannot be null");
		}
	}
	
	/**
	 * Returns null on any failure, which makes callers move on to the next address. Line breaks
	 * are normalised to "\n".
	 */
	private String downloadConfigAsString(String address) {
		BufferedReader in = null;

		try {
			URLConnection connection = new URL(address).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder sb = new StringBuilder();
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine + "\n");
			}

			return sb.toString();
		} catch (Exception ex) {
			Log.e("getConfigAsString", "error", ex);
		} finally {
			try {
				// in is null if the connection failed, and the catch swallows the
				// NullPointerException that follows.
				in.close();
			} catch (Throwable ignored) {
			}
		}

		return null;
	}
	
	/**
	 * Removes UTF-8 BOM (Byte Order Mark) from beginning of given string.  
	 * @param content string that may start with BOM
	 * @return string without UTF-8 BOM
	 */
	private String removeUTF8Bom(String content) {
	    final String UTF8_BOM = "\uFEFF";
	    if (content != null && content.startsWith(UTF8_BOM)) {
	    	// One BOM character is removed, so the first key is not stored with it.
	    	return content.substring(1);
	    }
	    else return content;
	}
	
	/**
	 * Downloads file, after opening connection asks listener if downloading should be done
	 * @param address
	 * @param destinationFile
	 * @return true if file was downloaded or downloading was skipped by listener
	 */
	public boolean downloadFile(String address, File destinationFile, FileDownloadListener fileDownloadListener) {
		BufferedInputStream in = null;
        FileOutputStream out = null;

        boolean downloadSuccessful = false;
        try {
        	URL url = new URL(address);
        	URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();
			
			boolean downloadingAllowed = true;
			if(fileDownloadListener != null) {
				downloadingAllowed = fileDownloadListener.onConnectionOpened(this, connection);
			}
			
			if(downloadingAllowed) {
	        	// does not close because it check is passed to in
				InputStream connectionStream = connection.getInputStream();
	        	in = new BufferedInputStream(connectionStream);
	        	out = new FileOutputStream(destinationFile);
	            final byte data[] = new byte[10240];
	            int count;
	            while ((count = in.read(data)) != -1) {
	                out.write(data, 0, count);
	            }
	            out.flush();
	        	out.close();
	        	in.close();
			}
			
        	// must be set before finally clause
        	downloadSuccessful = true;
			
        } catch (Exception e) {
        	Log.e("ConfigDownloadTask", "downloadFile exception " + e.toString());
        } finally {
        	try {
        		in.close();
        	} catch(Throwable ex) {}
        	try {
        		out.close();
        	} catch(Throwable ex) {}
        }
        
        // Deletes partial output, so a broken temp file is never moved into place.
        if(!downloadSuccessful && destinationFile != null) {
        	destinationFile.delete();
        }
        
        return downloadSuccessful;
	}

	
	/**
	 * @param config
	 *      config content with entries separated by blank lines, each entry made of key=value lines
	 * @return parsed config entries
	 */
	protected List<Map<String, String>> parseConfigString(String config) {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
	    try {
	    	config = removeUTF8Bom(config);
		    // Splits at lines that are blank or whitespace only. "a=1\n\nb=2" gives two entries.
		    String[] blocks = config.split("(?m)^\\s*$");
		    for(String block: blocks) {
		    	if(block.isEmpty()) {
		    		continue;
		    	}
		    	Map<String, String> values = new LinkedHashMap<String, String>();
		    	String[] lines = block.split("[\r\n]+");
		    	for (String line : lines) {
		    		if(line.isEmpty()) {
		    			continue;
		    		}

		            try {
		            	String[] args = line.split("=", 2);
		            	// Only the first '=' splits the line, so values may contain '='. A line
		            	// without '=' throws on args[1] and is skipped. A later duplicate key
		            	// overwrites the earlier one.
		            	values.put(args[0].trim().toLowerCase(Locale.US), args[1].trim());
		            } catch (Throwable ex) {
		            	// not valid line - it don't have '=' character, just try next line
		            	Log.d("parseConfigString", "cannot parse line: " + line, ex);
		            }
		    	}
		        // A block with no valid lines still adds an empty map, which keeps the index
		        // positions.
		        entries.add(values);
		    }
	    } catch (Exception ex) {
	    	Log.d("parseConfigString", "general error: " + ex);
	    }

	    return entries;
	}
	
	private String[] obtainConfigAddresses(){
		if(configListsAddresses != null) {
			List<String> listsAddressesList = new ArrayList<String>(Arrays.asList(configListsAddresses.listsAddresses));
			
			if(configListsAddresses.shuffleListsAddresses) {
				Collections.shuffle(listsAddressesList);
			}
			
			String[] configAddresses = null;
			for(String listAddress: listsAddressesList) {
				String configFileContent = removeUTF8Bom(downloadConfigAsString(listAddress));
				// Any text that is not null splits into at least one element, so the first list
				// that can be reached wins, even if it is blank. Only null falls through to the
				// next list.
				String[] splittedConfig = configFileContent != null ? configFileContent.split("\n") : new String[0];
			
				if(splittedConfig.length > 0) {
					configAddresses = splittedConfig;
					break;
				}
			}
			
			// fallback to default config files if all config files are damaged
			if(configAddresses == null) {
				configAddresses = configListsAddresses.defaultConfigAddresses;
			}
			
			List<String> configAddressesList = new ArrayList<String>(Arrays.asList(configAddresses != null ? configAddresses : new String[0]));
			if(configListsAddresses.shuffleConfigAddresses)
				Collections.shuffle(configAddressesList);
			
			return configAddressesList.toArray(new String[configAddressesList.size()]);
 		} else {
			return configAddresses;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		String config = null;
		String[] configAddresses = obtainConfigAddresses();
		// Addresses are tried in order, and the first text that is not null is used, even if it is
		// empty.
		for (String site : configAddresses) {
			config = downloadConfigAsString(site);

			if (config != null) {
				break;
			}
		}

		if (config != null) {
			boolean configProcessedAlready = listener.onConfigDownloaded(ConfigDownloadTask.this, config);
			
			if(!configProcessedAlready) {
				List<Map<String, String>> configEntries = parseConfigString(config);
				
				listener.onEntriesDownloaded(this, configEntries);
			}

		} else {
			listener.onConfigDownloadingFailed(this);
		}

		return null;
	}
	
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onFinished(this);
        }
    }
    
}
