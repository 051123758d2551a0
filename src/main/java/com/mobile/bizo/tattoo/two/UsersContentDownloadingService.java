/*
 * Synchronises a user photo-sharing feature with a remote server from a background intent service.
 * Each run of onHandleIntent first pushes the uploads, likes and deletions queued in the shared
 * PhotoStore. When an upload succeeded or the ContentHelper reports an update is due, and no other
 * download is running, it pulls the categories and photos changed since the stored modify datetime
 * and saves them with the server's current datetime; queued reports are sent last. Every request
 * carries an h parameter from computeSignature over its key values, and all responses are read as
 * text through downloadText. Static helpers build signed image URLs and fetch author and ranking
 * data for other callers.
 */
package com.mobile.bizo.tattoo.two;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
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
	 * Every endpoint below is appended to this base as "BASE_URL/PATH" with its query string.
	 */
	private static final String BASE_URL = "https://203.0.113.10/cgi/tattoosocial";
	
	private static final String ADD_PHOTO_PATH = "addPhoto.py";
	private static final String CATEGORIES_PATH = "getCategories.py";
	private static final String PHOTOS_PATH = "getPhotos.py";
	private static final String REPORT_PATH = "report.py";
	private static final String LIKE_PATH = "like.py";
	private static final String DELETE_PATH = "delete.py";
	private static final String CATEGORY_ICON_PATH = "categoryIcon.py";
	private static final String PHOTO_PATH = "photo.py";
	private static final String THUMB_PATH = "thumb.py";
	private static final String AUTHOR_PATH = "getAuthor.py";
	private static final String RANKING_PATH = "getAuthorRanks.py";

	private static final String CURRENT_DATETIME_PATH = "currentDatetime.py";

	/**
	 * The PhotoStore is owned by the application object, so it holds the upload, like, delete and
	 * report queues and the last sync datetime across service runs.
	 */
	protected PhotoStore getPhotoStore() {
		return ((TattooApp) getApplication()).getPhotoStore();
	}

	/**
	 * Requests the photos changed since modifyDatetime and maps each JSON element to a
	 * UsersContentPhoto; a single element missing a required key makes getInt or getString throw,
	 * so the whole list is rejected as a RuntimeException.
	 */
	protected List fetchPhotos(String modifyDatetime) {
		String jsonStr = "";
		try {
			// The datetime is URL-encoded in the query, but the signature is computed over the raw
			// value.
			String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", BASE_URL, PHOTOS_PATH, URLEncoder.encode(modifyDatetime, "UTF-8"), signModifyDate(modifyDatetime));
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = downloadText(url);
		} catch (IOException ioe) {
			throw new RuntimeException("Error while obtaining photos info from server", ioe);
		}

		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

		try {
			JSONArray array = new JSONArray(jsonStr);

			List photos = new ArrayList(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);

				int id = o.getInt("id");
				String authorHash = o.getString("authorHash");
				String name = o.getString("name");
				int categoryId = o.getInt("categoryId");
				int likesCount = o.getInt("likesCount");
				// Integer flags from the server count as true when greater than zero, so 1 or 2 is
				// true and 0 or a negative value is false.
				boolean important = o.getInt("important") > 0;
				String publishDatetime = o.getString("publishDatetime");
				boolean blocked = o.getInt("blocked") > 0;
				// Only "deleted" may be absent, and it then defaults to 0, meaning not deleted.
				boolean deleted = o.optInt("deleted", 0) > 0;

				photos.add(new UsersContentPhoto(id, authorHash, name, categoryId, likesCount, important, publishDatetime, blocked, deleted));
			}

			return photos;
		} catch (JSONException je) {
			throw new RuntimeException("Error while parsing photos info", je);
		}
	}

	/**
	 * Returns the server's clock as plain text; onHandleIntent stores it as the next
	 * modifyDatetime only after a full refresh succeeds.
	 */
	protected String fetchCurrentDatetime() {
		try {
			String url = String.format(Locale.US, "%s/%s", BASE_URL, CURRENT_DATETIME_PATH);
			return downloadText(url);
		} catch (IOException ioe) {
			throw new RuntimeException("Error while getting current datetime from server", ioe);
		}
	}

	/**
	 * Same request and parse scheme as fetchPhotos, but each element needs only an id and a name.
	 */
	protected List fetchCategories(String modifyDatetime) {
		String jsonStr = "";
		try {
			String url = String.format(Locale.US, "%s/%s?modifyDatetime=%s&h=%s", BASE_URL, CATEGORIES_PATH, URLEncoder.encode(modifyDatetime, "UTF-8"), signModifyDate(modifyDatetime));
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = downloadText(url);
		} catch (IOException ioe) {
			throw new RuntimeException("Error while obtaining categories info from server", ioe);
		}

		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

		try {
			JSONArray array = new JSONArray(jsonStr);

			List categories = new ArrayList(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);

				int id = o.getInt("id");
				String name = o.getString("name");

				categories.add(new CategoryWrapper(id, name));
			}

			return categories;
		} catch (JSONException je) {
			throw new RuntimeException("Error while parsing categories info", je);
		}
	}

	/**
	 * Only a failure to read the queue propagates; each photo is sent on its own, and a failed one
	 * is logged and left unmarked so it stays in the queue for a later run.
	 */
	protected void reportPhotos() {
		List photos;
		try {
			photos = getPhotoStore().getPhotosToReport();
		} catch (Throwable t) {
			throw new RuntimeException("Error while obtaining photos to report", t);
		}

		for (Object o : photos) {
			UsersContentPhoto photo = (UsersContentPhoto) o;
			int id = photo.getId();
			try {
				// The issue code is sent as a decimal number, while the signature covers only the
				// id.
				String url = String.format(Locale.US, "%s/%s?id=%s&issue=%d&h=%s", BASE_URL, REPORT_PATH, String.valueOf(id), photo.getIssue(), signId(id));
				String result = downloadText(url);
				// downloadText drops the trailing newline, so a body of "ok\n" or "OK" counts as
				// success.
				if (!"ok".equalsIgnoreCase(result)) {
					throw new RuntimeException("Error while reporting photo, server returned: " + result);
				}
				getPhotoStore().markReported(id, true);
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while reporting photo", t);
			}
		}
	}

	/**
	 * Works like reportPhotos, and only photos the server acknowledged with "ok" are marked as
	 * liked.
	 */
	protected void likePhotos() {
		List photos;
		try {
			photos = getPhotoStore().getPhotosToLike();
		} catch (Throwable t) {
			throw new RuntimeException("Error while obtaining photos to like", t);
		}

		for (Object o : photos) {
			UsersContentPhoto photo = (UsersContentPhoto) o;
			int id = photo.getId();
			try {
				String url = String.format(Locale.US, "%s/%s?id=%s&h=%s", BASE_URL, LIKE_PATH, String.valueOf(id), signId(id));
				String result = downloadText(url);
				if (!"ok".equalsIgnoreCase(result)) {
					throw new RuntimeException("Error while liking photos, server returned: " + result);
				}
				getPhotoStore().markLiked(id, true);
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while liking photo", t);
			}
		}
	}

	/**
	 * Works like reportPhotos; the author hash is sent as well, but the signature covers only the
	 * id.
	 */
	protected void deletePhotos() {
		List photos;
		try {
			photos = getPhotoStore().getPhotosToDelete();
		} catch (Throwable t) {
			throw new RuntimeException("Error while obtaining photos to delete", t);
		}

		for (Object o : photos) {
			PendingDeletion photo = (PendingDeletion) o;
			int id = photo.getId();
			try {
				String url = String.format(Locale.US, "%s/%s?id=%s&author=%s&h=%s", BASE_URL, DELETE_PATH, String.valueOf(id), photo.getAuthorHash(), signId(id));
				String result = downloadText(url);
				if (!"ok".equalsIgnoreCase(result)) {
					throw new RuntimeException("Error while deleting photos, server returned: " + result);
				}
				getPhotoStore().markDeleted(id, true);
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while deleting photo", t);
			}
		}
	}

	/**
	 * Returns the number of uploads the server acknowledged; onHandleIntent forces a refresh when
	 * this is above zero, so new photos show up at once.
	 */
	protected int uploadPhotos() {
		List uploads;
		try {
			uploads = getPhotoStore().getPendingUploads();
		} catch (Throwable t) {
			throw new RuntimeException("Error while obtaining photos to upload", t);
		}

		int counter = 0;
		for (Object o : uploads) {
			PendingUpload upload = (PendingUpload) o;

			HttpURLConnection conn = null;
			try {
				// The image is re-encoded to a smaller JPEG before sending, and a decode failure
				// here skips just this upload.
				byte[] data = loadResizedJpeg(Uri.parse(upload.getPhotoUri()));

				String authorHash = upload.getAuthorHash();
				String name = upload.getName();
				// The signature uses the raw author and name, while the name in the URL is
				// URL-encoded.
				String sign = signNameAndAuthor(authorHash, name);
				String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&categoryId=%d&accepted=%d&h=%s", BASE_URL, ADD_PHOTO_PATH, authorHash, URLEncoder.encode(name, "UTF-8"), upload.getCategoryId(), upload.isAccepted() ? 1 : 0, sign);
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setUseCaches(false);
				// The JPEG bytes form the whole POST body, and all metadata travels in the query
				// string.
				conn.setDoOutput(true); // To send content
				conn.setRequestMethod("POST");

				DataOutputStream os = null;
				try {
					os = new DataOutputStream(conn.getOutputStream());
					os.write(data);
					os.flush();
				} finally {
					try {
						os.close();
					} catch (Exception e) {
						// Ignore
					}
				}

				BufferedReader br = null;
				try {
					StringBuilder response = new StringBuilder();
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					// A newline goes before every line except the first, so the lines "ok" and "x"
					// become "ok\nx", which is not a success.
					boolean first = false;
					String line;
					while (true) {
						line = br.readLine();
						if (line == null) {
							break;
						}
						if (first) {
							response.append("\n");
						} else {
							first = true;
						}
						response.append(line);
					}
					line = response.toString(); // Use 'line' for result
					Log.i("test", "response=" + line);
					if (!"ok".equalsIgnoreCase(line)) {
						throw new RuntimeException("Error while uploading photo, server returned: " + line);
					}
					
					// Success
					getPhotoStore().markUploaded(name, true);
					counter++;
				} finally {
					try {
						br.close();
					} catch (Exception e) {
						// Ignore
					}
				}
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while uploading photo", t);
			} finally {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
						// Ignore
					}
				}
			}
		}
		return counter;
	}

	/**
	 * Decodes the image twice, once to read its size and once to decode it with a power-of-two
	 * subsample chosen from that size, then compresses the bitmap to JPEG bytes.
	 */
	protected byte[] loadResizedJpeg(Uri uri) throws FileNotFoundException {
		InputStream is = null;
		Bitmap bitmap = null;
		ByteArrayOutputStream os = null;
		try {
			final int PIXELS_COUNT_LIMIT = 1280 * 720;

			// Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// In bounds-only mode decodeStream fills only outWidth and outHeight and allocates no
			// pixels; the stream is then closed and reopened because this pass has consumed it.
			options.inJustDecodeBounds = true;
			is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			try {
				is.close();
			} catch (Throwable e) {
				// Ignore
			}

			// A size of zero or less means the content could not be read as an image.
			if (options.outWidth > 0 && options.outHeight > 0) {
				// The area ratio is square-rooted to a linear scale and rounded down to a power of
				// two, with a minimum of 1. For 4000x3000, 12,000,000/921,600 ≈ 13.0, √ ≈ 3.6 and
				// floor(log2) = 1, so the sample is 2 and the bitmap is 2000x1500. Rounding down
				// keeps images at the limit or above it, up to about four times larger.
				int sample = (int) Math.max(1, Math.pow(2, Math.floor(Util.log2(Math.sqrt((long) (options.outWidth * options.outHeight) / (double) PIXELS_COUNT_LIMIT)))));
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
				is = getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				if (bitmap != null) {
					os = new ByteArrayOutputStream();
					// JPEG quality 80 on a 0–100 scale.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);

					return os.toByteArray();
				} else {
					throw new RuntimeException("Bitmap decoding has failed");
				}
			} else {
				throw new RuntimeException("Bitmap decoding has failed");
			}
		} finally {
			try {
				os.close();
			} catch (Exception t) {
				// Ignore
			}
			try {
				bitmap.recycle();
			} catch (Exception t) {
				// Ignore
			}
			try {
				is.close();
			} catch (Throwable e) {
				// Ignore
			}
		}
	}

	/**
	 * The steps run in a fixed order, each in its own try so that one failing stage does not stop
	 * the later ones.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		ContentHelper h = getContentHelper(intent);
		if (h == null) {
			Log.e("UsersContentDownloadingService", "No ContentHelper in intent's extras, aborting");
		} else {
			ConfigDataManager configManager = h.getConfigDataManager(this.getApplication());
			
			// Upload / update awaiting photos
			int uploadCount = 0;
			try {
				uploadCount = uploadPhotos();
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while uploading photos", t);
			}
			try {
				likePhotos();
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while liking photos", t);
			}
			try {
				deletePhotos();
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while deleting photos", t);
			}

			// The config manager's download flag stops a second refresh from starting while one is
			// running, and the finally block always clears it.
			if ((uploadCount > 0 || h.isUpdateNeeded(this)) && !configManager.isDownloadInProgress()) {
				configManager.setDownloadInProgress(true);
				try {
					// The server clock is read before the lists, so changes made during this fetch
					// fall after the saved datetime and are fetched again next time rather than
					// missed.
					String newDatetime = fetchCurrentDatetime();
					String modifyDatetime = getPhotoStore().getModifyDatetime();
					// Categories and photos are both requested from the same previously stored
					// modifyDatetime.
					List categories = fetchCategories(modifyDatetime);
					getPhotoStore().saveCategories(categories);
					List photos = fetchPhotos(modifyDatetime);
					getPhotoStore().savePhotos(photos);
					// The new datetime is saved only after both lists are stored, so a failure at
					// any earlier step keeps the old datetime and the next run repeats the same
					// range.
					getPhotoStore().saveDatetime(newDatetime);

					h.onUpdateFinished(getApplicationContext(), true);

					Log.i("UsersContentDownloadingService", "Updated photos count: " + photos.size() + ", updated categories count: " + categories.size());
				} catch (Throwable t) {
					h.onUpdateFinished(getApplicationContext(), false);
					Log.e("UsersContentDownloadingService", "Error while updating photos/categories", t);
				} finally {
					configManager.setDownloadInProgress(false);
				}
			}

			// Reports are sent after the refresh and whether or not it ran or succeeded.
			try {
				reportPhotos();
			} catch (Throwable t) {
				Log.e("UsersContentDownloadingService", "Error while reporting photos", t);
			}
		}
	}
	
	/**
	 * Each image URL is signed over the id alone, so callers can build it without contacting the
	 * server.
	 */
	public static String getCategoryIconUrl(int id) {
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", BASE_URL, CATEGORY_ICON_PATH, String.valueOf(id), signId(id));
	}

	public static String getPhotoUrl(int id) {
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", BASE_URL, PHOTO_PATH, String.valueOf(id), signId(id));
	}

	public static String getThumbUrl(int id) {
		return String.format(Locale.US, "%s/%s?id=%s&h=%s", BASE_URL, THUMB_PATH, String.valueOf(id), signId(id));
	}

	/**
	 * Returns only the first element of the JSON array, or null when the array is empty. The rank
	 * is set to -1 and "me" to false because this endpoint supplies neither.
	 */
	public static UsersContentAuthor fetchAuthor(String authorHash) {
		String jsonStr = "";
		try {
			// The author hash goes into the query without URL-encoding.
			String url = String.format(Locale.US, "%s/%s?authorHash=%s&h=%s", BASE_URL, AUTHOR_PATH, authorHash, signAuthorHash(authorHash));
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = downloadText(url);
		} catch (IOException ioe) {
			throw new RuntimeException("Error while obtaining author from server", ioe);
		}

		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

		try {
			JSONArray array = new JSONArray(jsonStr);

			UsersContentAuthor author;
			if (array.length() > 0) {
				JSONObject o = array.getJSONObject(0);

				String name = o.getString("name");
				String photoUri = o.getString("photoUri");
				int allLikesCount = o.getInt("allLikesCount");
				String hash = o.getString("authorHash");

				author = new UsersContentAuthor(-1, name, photoUri, allLikesCount, hash, false);
			} else {
				author = null;
			}

			return author;
		} catch (JSONException je) {
			throw new RuntimeException("Error while parsing author info", je);
		}
	}

	/**
	 * Returns one entry per JSON element, keeping the server's order and its rank values.
	 */
	public static ArrayList fetchRanking(String author, String name, String photoUri) {
		String jsonStr = "";
		try {
			String sign = signNameAuthorPhoto(author, name, photoUri);
			// All three values are URL-encoded in the query, while the signature covers their raw
			// concatenation.
			String url = String.format(Locale.US, "%s/%s?author=%s&name=%s&photoUri=%s&h=%s", BASE_URL, RANKING_PATH, URLEncoder.encode(author, "UTF-8"), URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(photoUri, "UTF-8"), sign);
			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = downloadText(url);
		} catch (IOException ioe) {
			throw new RuntimeException("Error while obtaining ranking from server", ioe);
		}

		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

		try {
			JSONArray array = new JSONArray(jsonStr);

			ArrayList fullRanking = new ArrayList(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);

				int rank = o.getInt("rank");
				String name2 = o.getString("name");
				String photoUri2 = o.getString("photoUri");
				int allLikesCount = o.getInt("allLikesCount");
				String authorHash2 = o.getString("authorHash");
				// "me" is optional, and when it is absent the entry is not treated as the current
				// user.
				boolean me = o.optInt("me", 0) > 0;

				fullRanking.add(new UsersContentAuthor(rank, name2, photoUri2, allLikesCount, authorHash2, me));
			}

			return fullRanking;
		} catch (JSONException je) {
			throw new RuntimeException("Error while parsing ranking info", je);
		}
	}

	/**
	 * The values are concatenated with no separator, so author "ab" with name "c" signs the same
	 * as "a" with "bc".
	 */
	private static String signNameAuthorPhoto(String author, String name, String photoUri) {
		String sign = computeSignature(author + name + photoUri);
		return sign;
	}

	private static String signAuthorHash(String authorHash) {
		String sign = computeSignature(authorHash);
		return sign;
	}

	private static String signId(int id) {
		String sign = computeSignature(String.valueOf(id));
		return sign;
	}

	private static String signNameAndAuthor(String author, String name) {
		String sign = computeSignature(author + name);
		return sign;
	}

	private static String signModifyDate(String modifyDatetime) {
		String sign = computeSignature(modifyDatetime);
		return sign;
	}

	/**
	 * Wraps the value in fixed text on both sides and returns the MD5 from HashHelper; the server
	 * is expected to compute the same value to check the h parameter.
	 */
	private static String computeSignature(String sign) {
		sign = "SALT_PREFIX_PLACEHOLDER" + sign;
		sign += "SALT_SUFFIX_PLACEHOLDER";
		String md5 = HashHelper.calculateMD5(sign);
		return md5;
	}

	/**
	 * Opens a GET with 5-second connect and read timeouts and returns the body's lines joined with
	 * "\n", without a trailing newline. An empty body gives "", and network or HTTP errors surface
	 * as IOException, which callers wrap in a RuntimeException.
	 */
	protected static String downloadText(String uri) throws IOException {
		URLConnection conn = null;
		BufferedReader br = null;
		try {
			StringBuffer b = new StringBuffer();
			conn = new URL(uri).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.connect();
			// InputStreamReader uses the platform default charset here, not one declared by the
			// response.
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			boolean first = false;
			String line;
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				if (first) {
					b.append("\n");
				} else {
					first = true;
				}
				b.append(line);
			}
			return b.toString();
		} finally {
			try {
				br.close();
			} catch (Exception e) {
				// Ignore
			}
		}
	}
}
