/*
 * Background worker that keeps UsersContentDatabase in step with a users-content web server: it
 * pushes pending uploads, likes, deletions and reports, then pulls changed categories and photo
 * records into the database. Most requests go to a script under the app's users-content server URL
 * and carry an "h" signature from saltedMd5 over chosen parameters. startWork runs these steps on
 * a new thread in a fixed order and completes its future at the end. The static author, ranking
 * and URL helpers take a TattooLibraryApp instead of the worker's own context. fetchText is the
 * shared reader for every text reply except the upload response.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {
	
	/**
	 * JSON field in ranking entries that marks the caller's own entry; it is read as an int, and
	 * any value above zero means true.
	 */
	private static final String ME_VALUE = "me";
	
	private static final int JPEG_QUALITY = 80;
	/**
	 * Pixel budget for uploads (921,600 pixels); loadCompressedImage picks a power-of-two sample
	 * size from an image's ratio to this value.
	 */
	private static final int MAX_PIXELS = 1280 * 720;

	public static final int FIRST_PAGE_OFFSET = 0;

	/**
	 * Records asked for per photos page; a page that returns fewer than this ends the paging loop
	 * in startWork.
	 */
	private static final int PAGE_SIZE = 2000;
	private static final String ENCODING = "UTF-8";
	/**
	 * JSON keys of the photo and category records read by fetchPhotosPart and fetchCategories.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_AUTHOR_HASH = "authorHash";
	private static final String KEY_NAME = "name";
	private static final String KEY_CATEGORY_ID = "categoryId";
	private static final String KEY_LIKES_COUNT = "likesCount";
	private static final String KEY_PUBLISH_DATETIME = "publishDatetime";
	private static final String KEY_IMPORTANT = "important";
	private static final String KEY_BLOCKED = "blocked";
	private static final String KEY_DELETED = "deleted";
	/**
	 * JSON keys of the author and ranking records read by fetchAuthor and fetchRanking.
	 */
	private static final String AUTHOR_ID_KEY = "id";
	private static final String AUTHOR_NAME_KEY = "name";
	private static final String KEY_RANK = "rank";
	private static final String RANKING_NAME_KEY = "name";
	private static final String KEY_PHOTO_URI = "photoUri";
	private static final String KEY_ALL_LIKES_COUNT = "allLikesCount";
	private static final String RANKING_AUTHOR_HASH_KEY = "authorHash";

	public UsersContentDownloadingService(Context appContext, WorkerParameters params) {
		super(appContext, params);
	}

	/**
	 * Signature for addPhoto.py, computed over the raw author and name joined with no separator,
	 * not over their URL-encoded forms.
	 */
	private static String authorSignature(String author, String name) {
		return saltedMd5(String.format("%s%s", author, name));
	}

	/**
	 * Looks up one author by hash. An empty array gives null; otherwise only the first element is
	 * used, with rank -1 and me false, because those fields are not read here. Network and JSON
	 * errors are rethrown as RuntimeException.
	 */
	public static UsersContentAuthor fetchAuthor(TattooLibraryApp app, String author) {
		String jsonStr;
		try {
			String signature = signAuthorQuery(author);
			String url = String.format(Locale.US, "%s/%s?authorHash=%s&h=%s", appServerUrl(app), "getAuthor.py", author, signature);
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = fetchText(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining author from server", e);
		}
		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);
		try {
			JSONArray data = new JSONArray(jsonStr);
			if (data.length() > 0) {
				JSONObject obj = data.getJSONObject(0);

				String name = obj.getString(AUTHOR_NAME_KEY);
				String photoUri = obj.getString(KEY_PHOTO_URI);
				int allLikesCount = obj.getInt(KEY_ALL_LIKES_COUNT);
				String authorHash = obj.getString(RANKING_AUTHOR_HASH_KEY);
				return new UsersContentAuthor(-1, name, photoUri, allLikesCount, authorHash, false);
			} else {
				return null;
			}
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing author info", e);
		}
	}

	private static String signAuthorQuery(String authorHash) {
		return saltedMd5(authorHash);
	}

	/**
	 * Sends the caller's author hash, name and photo URI and parses the returned ranking entries
	 * in the order the server sends them. Values are URL-encoded in the query but signed raw;
	 * URLEncoder.encode throws on null, so all three must be non-null. A missing me field counts
	 * as false, and any other missing field throws.
	 */
	public static ArrayList<UsersContentAuthor> fetchRanking(TattooLibraryApp app, String author, String name, String photoUri) {
		String jsonStr;
		try {
			String signature = rankingSignature(author, name, photoUri);
			String encodedAuthor = URLEncoder.encode(author, ENCODING);
			String encodedName = URLEncoder.encode(name, ENCODING);
			String encodedPhotoUri = URLEncoder.encode(photoUri, ENCODING);
			String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&photoUri=%s&h=%s", appServerUrl(app), "getAuthorRanks.py", encodedAuthor, encodedName, encodedPhotoUri, signature);
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = fetchText(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining ranking from server", e);
		}
		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);
		try {
			JSONArray data = new JSONArray(jsonStr);
			ArrayList<UsersContentAuthor> results = new ArrayList<UsersContentAuthor>(data.length());
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);

				int rank = obj.getInt(KEY_RANK);
				String authorName = obj.getString(RANKING_NAME_KEY);
				String authorPhotoUri = obj.getString(KEY_PHOTO_URI);
				int allLikesCount = obj.getInt(KEY_ALL_LIKES_COUNT);
				String authorHash = obj.getString(RANKING_AUTHOR_HASH_KEY);
				boolean authorMe = obj.optInt(ME_VALUE, 0) > 0;

				results.add(new UsersContentAuthor(rank, authorName, authorPhotoUri, allLikesCount, authorHash, authorMe));
			}
			return results;
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing ranking info", e);
		}
	}

	private static String rankingSignature(String author, String name, String photoUri) {
		return saltedMd5(String.format("%s%s%s", author, name, photoUri));
	}

	/**
	 * Builds a signed URL without contacting the server; the numeric id needs no encoding and is
	 * signed by signId. getPhotoUrl and getThumbUrl follow the same pattern with other scripts.
	 */
	public static String getCategoryIconUrl(TattooLibraryApp app, int id) {
		String idStr = String.valueOf(id);
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", appServerUrl(app), "categoryIcon.py", idStr, signId(id));
	}

	private static String signListQuery(String query) {
		return saltedMd5(query);
	}

	// Request signature sent to the server as the "h" parameter
	private static String saltedMd5(String query) {
		return HashHelper.calculateMD5("SALT_PREFIX" + query + "SALT_SUFFIX");
	}

	private static String signId(int id) {
		return saltedMd5(String.valueOf(id));
	}

	public static String getPhotoUrl(TattooLibraryApp app, int id) {
		String idStr = String.valueOf(id);
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", appServerUrl(app), "photo.py", idStr, signId(id));
	}

	protected static String appServerUrl(TattooLibraryApp app) {
		return app.getUsersContentServerUrl();
	}

	public static String getThumbUrl(TattooLibraryApp app, int id) {
		String idStr = String.valueOf(id);
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", appServerUrl(app), "thumb.py", idStr, signId(id));
	}

	/**
	 * Reads the whole reply, rejoining lines with single newlines and no trailing one, so a body
	 * of "ok" followed by a line break still equals "ok". Connect and read time out after 5
	 * seconds each. If opening fails, in is still null; its close throws inside the ignored catch,
	 * and the original IOException propagates.
	 */
	protected static String fetchText(String url) throws IOException {
		StringBuffer jsonStr = new StringBuffer();
		BufferedReader in = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();

			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			boolean newLine = false;
			String line;
			while ((line = in.readLine()) != null) {
				if (newLine) {
					jsonStr.append('\n');
				} else {
					newLine = true;
				}
				jsonStr.append(line);
			}
		} finally {
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
		return jsonStr.toString();
	}

	/**
	 * Plain server clock text, which startWork stores as the next lastUpdate value; an IOException
	 * is wrapped so callers only see RuntimeException.
	 */
	protected String fetchCurrentDatetime() throws RuntimeException {
		try {
			return fetchText(String.format(Locale.US, "%s/%s", getServerUrl(), "currentDatetime.py"));
		} catch (IOException e) {
			throw new RuntimeException("Error while getting current datetime from server", e);
		}
	}

	/**
	 * Relies on the application context being a TattooLibraryApp; any other type makes the cast
	 * throw.
	 */
	protected UsersContentDatabase getDatabase() {
		return ((TattooLibraryApp) getApplicationContext()).getUsersContentDatabase();
	}

	/**
	 * Fetches categories modified since lastUpdate; the query carries the encoded timestamp while
	 * the signature covers the raw one. An empty array yields an empty list.
	 */
	protected List<Category> fetchCategories(String lastUpdate) throws RuntimeException {
		String jsonStr;
		try {
			String encodedLastUpdate = URLEncoder.encode(lastUpdate, ENCODING);
			String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", getServerUrl(), "getCategories.py", encodedLastUpdate, signListQuery(lastUpdate));
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = fetchText(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining categories info from server", e);
		}
		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);
		try {
			JSONArray data = new JSONArray(jsonStr);
			ArrayList<Category> results = new ArrayList<Category>(data.length());
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);

				int id = obj.getInt(KEY_ID);
				String name = obj.getString(KEY_NAME);

				results.add(new Category(id, name));
			}
			return results;
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing categories info", e);
		}
	}

	/**
	 * Asks the server for size photo records from offset, modified since lastUpdate. deleted
	 * defaults to false when absent; every other field is required, and a missing one throws.
	 * Flags arrive as ints, where any value above zero means true.
	 */
	protected List<UsersContentPhoto> fetchPhotosPart(String lastUpdate, int offset, int size) throws RuntimeException {
		String jsonStr;
		try {
			String encodedLastUpdate = URLEncoder.encode(lastUpdate, ENCODING);
			String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&start=%d&size=%d&h=%s", getServerUrl(), "getPhotosPart.py", encodedLastUpdate, offset, size, signListQuery(lastUpdate));
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = fetchText(url);
		} catch (IOException e) {
			throw new RuntimeException("Error while obtaining photos info from server", e);
		}
		try {
			JSONArray data = new JSONArray(jsonStr);
			ArrayList<UsersContentPhoto> results = new ArrayList<UsersContentPhoto>(data.length());
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);

				int id = obj.getInt(KEY_ID);
				String authorHash = obj.getString(KEY_AUTHOR_HASH);
				String name = obj.getString(KEY_NAME);
				int categoryId = obj.getInt(KEY_CATEGORY_ID);
				int likesCount = obj.getInt(KEY_LIKES_COUNT);
				boolean important = obj.getInt(KEY_IMPORTANT) > 0;
				String publishDatetime = obj.getString(KEY_PUBLISH_DATETIME);
				boolean blocked = obj.getInt(KEY_BLOCKED) > 0;
				boolean deleted = obj.optInt(KEY_DELETED, 0) > 0;

				results.add(new UsersContentPhoto(id, authorHash, name, categoryId, likesCount, important, publishDatetime, blocked, deleted));
			}
			return results;
		} catch (JSONException e) {
			throw new RuntimeException("Error while parsing photos info", e);
		}
	}

	protected String getServerUrl() {
		return appServerUrl((TattooLibraryApp) getApplicationContext());
	}

	/**
	 * Sends a like for each photo the database lists as not yet sent. Only an "ok" reply, ignoring
	 * case, marks it sent, so failures stay pending for a later run. An error on one photo is
	 * logged and the loop goes on; only failing to read the pending list propagates.
	 */
	protected void likePhotos() throws RuntimeException {
		List<UsersContentPhoto> photos;
		try {
			photos = getDatabase().getLikesNotSent();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to like", e);
		}
		for (UsersContentPhoto photo : photos) {
			int id = photo.getId();
			try {
				String response = fetchText(String.format(Locale.US, "%s/%s?id=%s&h=%s", getServerUrl(), "like.py", String.valueOf(id), signId(id)));
				if (!"ok".equalsIgnoreCase(response)) {
					throw new RuntimeException("Error while liking photos, server returned: " + response);
				} else {
					getDatabase().setLikeSended(id, true);
				}
			} catch (Throwable e) {
				Log.e("UsersContentDownloadingService", "Error while liking photo", e);
			}
		}
	}

	/**
	 * Same pattern as likePhotos, for pending reports; the issue code travels in the query, but
	 * the signature covers only the id.
	 */
	protected void reportPhotos() throws RuntimeException {
		List<UsersContentPhoto> photos;
		try {
			photos = getDatabase().getReportsNotSent();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to report", e);
		}
		for (UsersContentPhoto photo : photos) {
			int id = photo.getId();
			try {
				String response = fetchText(String.format(Locale.US, "%s/%s?id=%s&issue=%d&h=%s", getServerUrl(), "report.py", String.valueOf(id), photo.getIssue(), signId(id)));
				if (!"ok".equalsIgnoreCase(response)) {
					throw new RuntimeException("Error while reporting photo, server returned: " + response);
				} else {
					getDatabase().setReportSended(id, true);
				}
			} catch (Throwable e) {
				Log.e("UsersContentDownloadingService", "Error while reporting photo", e);
			}
		}
	}

	/**
	 * Posts each pending upload as JPEG bytes and returns how many the server accepted with "ok".
	 * A failed record is logged, left unmarked and skipped; accepted ones are marked by file hash
	 * through setUploadedByName.
	 */
	protected int uploadPhotos() throws RuntimeException {
		List<UploadRecord> uploads;
		try {
			uploads = getDatabase().getPendingUploads();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to upload", e);
		}
		int uploadedCount = 0;
		for (UploadRecord record : uploads) {
			byte[] largeBytes;
			DataOutputStream outputStream = null;
			HttpURLConnection httpUrlConnection = null;
			try {
				largeBytes = loadCompressedImage(Uri.parse(record.getUriString()));

				// The file hash serves as the photo name, both in the query and when marking the
				// record uploaded; accepted is 1 only for shared records.
				String author = record.getUserKey();
				String name = record.getFileHash();
				String query = String.format(Locale.US, "%s/%s?author=%s&name=%s&categoryId=%d&accepted=%d&h=%s",
						getServerUrl(), "addPhoto.py", author, URLEncoder.encode(name, ENCODING),
						record.getCategoryId(), record.isShared() ? 1 : 0, authorSignature(author, name));

				httpUrlConnection = (HttpURLConnection) new URL(query).openConnection();
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setRequestMethod("POST");

				// The body is the raw JPEG bytes with no multipart wrapper, and the stream is
				// closed before the reply is read.
				try {
					outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
					outputStream.write(largeBytes);
					outputStream.flush();
				} finally {
					try {
						outputStream.close();
					} catch (Exception ignored) {
					}
				}

				String response;
				StringBuilder responseBuilder = new StringBuilder();
				BufferedReader in = null;
				try {
					in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
					boolean newLine = false;
					String line;
					while ((line = in.readLine()) != null) {
						if (newLine) {
							responseBuilder.append('\n');
						} else {
							newLine = true;
						}
						responseBuilder.append(line);
					}
					response = responseBuilder.toString();
				} finally {
					try {
						in.close();
					} catch (Exception ignored) {}
				}
				Log.i("test", "response=" + response);
				if (!"ok".equalsIgnoreCase(response)) {
					throw new RuntimeException("Error while uploading photo, server returned: " + response);
				} else {
					getDatabase().setUploadedByName(name, true);
					uploadedCount++;
				}
			} catch (Throwable e) {
				Log.e("UsersContentDownloadingService", "Error while uploading photo", e);
			} finally {
				try {
					httpUrlConnection.disconnect();
				} catch (Exception ignored) {}
			}
		}
		return uploadedCount;
	}

	/**
	 * Returns at once with a future the worker thread completes. Order: uploads, likes and
	 * deletions, then the sync, then reports, then helper.onDownloadFinished. Each step catches
	 * its own errors, so a failing step does not stop later ones, and the result is Success
	 * whenever a helper is present; only a missing helper gives Failure.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		final SettableFuture<ListenableWorker.Result> result = SettableFuture.create();
		final
		Application appContext = (Application) getApplicationContext();
		final ContentHelper helper = extractContentHelper(inputData);
		if (helper != null) {
			final ConfigDataManager dataManager = helper.getConfigDataManager(appContext);

			new Thread(new Runnable() {
				@SuppressLint("RestrictedApi")
				@Override
				public void run() {
					int uploaded = 0;
					try {
						uploaded = uploadPhotos();
					} catch (Throwable e) {
						Log.e("UsersContentDownloadingService", "Error while uploading photos", e);
					}

					try {
						likePhotos();
					} catch (Throwable e) {
						Log.e("UsersContentDownloadingService", "Error while liking photos", e);
					}

					try {
						deletePhotos();
					} catch (Throwable e) {
						Log.e("UsersContentDownloadingService", "Error while deleting photos", e);
					}
					boolean updateFinished = false;

					// A sync runs when this pass uploaded something or the helper says one is due,
					// and only while no other sync holds the in-progress flag; finally clears the
					// flag even on failure.
					if ((uploaded > 0 || helper.isDownloadDue(appContext)) && !dataManager.isDownloadInProgress()) {
						dataManager.setDownloadInProgress(true);
						try {
							String lastUpdate;
							String savedLastUpdate;

							// Server time is read before any data is fetched and stored only after
							// every page is saved, so a failed sync keeps the old timestamp and
							// the next run asks again for everything changed since then.
							lastUpdate = fetchCurrentDatetime();
							savedLastUpdate = getDatabase().getLastUpdate();

							List<Category> categories = fetchCategories(savedLastUpdate);
							getDatabase().saveCategories(categories);

							int pageOffset = FIRST_PAGE_OFFSET;

							List<UsersContentPhoto> photos;
							// Paging stops on the first short page. With 4500 changed photos the
							// offsets are 0, 2000 and 4000, and the last page of 500 ends the
							// loop; with exactly 4000, a third, empty page is needed to stop.
							// pageOffset ends as the number of records saved.
							do {
								photos = fetchPhotosPart(savedLastUpdate, pageOffset, PAGE_SIZE);
								getDatabase().savePhotos(photos);
								pageOffset += photos.size();
							} while (photos.size() >= PAGE_SIZE);
							getDatabase().setLastUpdate(lastUpdate);
							updateFinished = true;

							Log.i("UsersContentDownloadingService", "Updated photos count: " + pageOffset + ", updated categories count: " + categories.size());
						} catch (Throwable e) {
							Log.e("UsersContentDownloadingService", "Error while updating photos/categories", e);
						} finally {
							dataManager.setDownloadInProgress(false);
						}
					}

					try {
						reportPhotos();
					} catch (Throwable e) {
						Log.e("UsersContentDownloadingService", "Error while reporting photos", e);
					}

					// updateFinished is true only when the whole sync completed in this pass.
					helper.onDownloadFinished(getApplicationContext(), updateFinished);
					result.set(new ListenableWorker.Result.Success());
				}
			}).start();
		} else {
			Log.e("UsersContentDownloadingService", "No ContentHelper in job's extras, aborting");
			result.set(new ListenableWorker.Result.Failure());
		}
		return result;
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getCreator() {
		return UsersContentHelper.CREATOR;
	}

	/**
	 * Decodes the image twice: first only its bounds, to choose a sample size, then the pixels at
	 * that size, which are compressed to JPEG at quality 80. The first stream is closed before the
	 * second is opened; finally closes or recycles whatever was created, ignoring nulls.
	 */
	protected byte[] loadCompressedImage(Uri imageUri) throws IOException {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			ContentResolver resolver = getApplicationContext().getContentResolver();
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			inputStream = resolver.openInputStream(imageUri);
			BitmapFactory.decodeStream(inputStream, null, boundsOptions);
			try {
				inputStream.close();
			} catch (Throwable ignored) {
			}

			if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
				throw new RuntimeException("Bitmap decoding has failed");
			}

			// Power-of-two downsampling so the decoded image stays close to MAX_PIXELS
			long largeSize = boundsOptions.outWidth * boundsOptions.outHeight;
			// The result is 2 raised to floor(Util.log2(sqrt(pixels / MAX_PIXELS))), never below
			// 1. For a 4000x3000 image the ratio is about 13.02 and its square root about 3.61.
			int inSampleSize = (int) Math.max(1, Math.pow(2, Math.floor(Util.log2(Math.sqrt(largeSize / (double) MAX_PIXELS)))));

			// Reuses the same options with bounds-only mode off, so the second pass returns real
			// pixels at the chosen sample size.
			boundsOptions.inJustDecodeBounds = false;
			boundsOptions.inSampleSize = inSampleSize;

			inputStream = resolver.openInputStream(imageUri);
			bitmap = BitmapFactory.decodeStream(inputStream, null, boundsOptions);
			if (bitmap == null) {
				throw new RuntimeException("Bitmap decoding has failed");
			}

			outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);

			// The byte array is taken before finally recycles the bitmap, so recycling does not
			// affect the returned bytes.
			return outputStream.toByteArray();
		} finally {
			try {
				outputStream.close();
			} catch (Exception ignored) {
			}
			try {
				bitmap.recycle();
			} catch (Exception ignored) {
			}
			try {
				inputStream.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * For each photo removed locally, asks the server to delete it under its stored author. Only
	 * an "ok" reply marks it deleted; other outcomes are logged and left for a later run. The
	 * signature covers only the id.
	 */
	protected void deletePhotos() throws RuntimeException {
		List<UsersContentKey> savedKeys;
		try {
			savedKeys = getDatabase().getRemoved();
		} catch (Throwable e) {
			throw new RuntimeException("Error while obtaining photos to delete", e);
		}
		for (UsersContentKey key : savedKeys) {
			int id = key.getId();
			try {
				String response = fetchText(String.format(Locale.US, "%s/%s?id=%s&author=%s&h=%s", getServerUrl(), "delete.py", String.valueOf(id), key.getAuthor(), signId(id)));
				if (!"ok".equalsIgnoreCase(response)) {
					throw new RuntimeException("Error while deleting photos, server returned: " + response);
				} else {
					getDatabase().setRemovedDeleted(id, true);
				}
			} catch (Throwable e) {
				Log.e("UsersContentDownloadingService", "Error while deleting photo", e);
			}
		}
	}
}
