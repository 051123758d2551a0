/*
 * Runs a photo upload as a chain of steps, where each step calls the next from a callback or a
 * dialog button. It first finds or obtains the local author key, then lets the user pick a
 * category, then shows the terms once, and finally stores an upload record and starts pending
 * uploads. The category and terms dialogs are kept in fields so destroy() can dismiss them, and
 * the chosen category id is held in a field shared by the dialog listeners. After destroy(),
 * upload() refuses to run, so a fresh instance is needed.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.AppResources;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;
import com.mobile.bizo.tattoolibrary.UsageManager;

import java.util.List;

/**
 * Class that handles uploading a photo to user content database.
 * Uses {@link MainActivity} to authenticate the user, asks for a category and for accepting the terms,
 * then stores an upload record.
 */
public class PhotoUploader {
	/**
	 * Receives the outcome of one upload() call; the uploader skips every call on it when it is
	 * null.
	 */
	public static interface UploadCallback {
		/**
		 * uploadFinished parameter is true when the user dismissed one of the dialogs,
		 * it is false when queueing the upload has failed.
		 */
		void onUploadDismissed(PhotoUploader source, boolean uploadFinished);

		void onUploadSucceeded(PhotoUploader source);
	}

	/**
	 * Host activity used for authentication, dialogs and storage access; destroy() clears it.
	 */
	protected MainActivity activity;

	/**
	 * Id ticked in the category dialog, updated on each item click and read by the OK button.
	 */
	protected int selectedCategoryId;

	protected AlertDialog categoryDialog;

	protected AlertDialog termsDialog;

	/**
	 * Set once by destroy(), after which upload() throws, so instances are not reused.
	 */
	protected boolean destroyed;

	public PhotoUploader(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Builds the duplicate-check key from the hash of the full path followed by the last segment,
	 * e.g. path /pics/a.jpg gives calculateSHA256("/pics/a.jpg") + "a.jpg".
	 */
	public static String buildFileKey(Uri uri) {
		return HashHelper.calculateSHA256(uri.getPath()) + uri.getLastPathSegment();
	}

	public void destroy() {
		destroyed = true;
		activity = null;

		// Either dialog may never have been created, so any exception from dismissing is swallowed
		// and both dismiss attempts still run.
		try {
			categoryDialog.dismiss();
		} catch (Throwable e) {
		}

		try {
			termsDialog.dismiss();
		} catch (Throwable e) {
		}
	}

	protected UsersContentDatabase getStorage() {
		return ((TattooLibraryApp) activity.getApplication()).getUsersContentDatabase();
	}

	/**
	 * Returns before the user answers any dialog, so results arrive only through the callback.
	 */
	public void upload(final Uri uri, final boolean isShared, final UploadCallback callback) {
		if (destroyed) {
			throw new RuntimeException("This uploader is destroyed, create a new one");
		}

		authenticateAndUpload(uri, isShared, callback);
	}

	/**
	 * A stored local author skips sign-in, and a failed lookup is treated like having no author.
	 */
	protected void authenticateAndUpload(final Uri uri, final boolean isShared, final UploadCallback callback) {
		String userKey = null;
		try {
			userKey = getStorage().getLocalAuthor();
		} catch (Throwable e) {
		}

		if (userKey != null) {
			chooseCategoryAndUpload(uri, isShared, userKey, callback);
		} else {
			// On success the new key is saved for later uploads and used directly for this one,
			// even if saving it fails; cancelling reports a dismissal.
			activity.authenticate(new MainActivity.AccountCallback() {
				@Override
				public void onSuccess(String authorKey) {
					try {
						getStorage().setLocalAuthor(authorKey);
					} catch (Throwable e) {
					}

					chooseCategoryAndUpload(uri, isShared, authorKey, callback);
				}

				@Override
				public void onCancel() {
					if (callback != null) {
						callback.onUploadDismissed(PhotoUploader.this, true);
					}
				}
			});
		}
	}

	protected void chooseCategoryAndUpload(final Uri uri, final boolean isShared, final String userKey,
			final UploadCallback callback) {
		List<Category> categories = null;
		try {
			categories = getStorage().getCategories();
		} catch (Throwable e) {
			Log.e("TattooResultPhoto", "Getting categories has failed", e);
		}

		// When there are no categories, or reading them failed, the dialog is skipped and category
		// id 0 is sent.
		if (categories == null || categories.isEmpty()) {
			confirmTermsAndQueue(uri, isShared, userKey, 0, callback);
			return;
		}

		String[] categoryNames = new String[categories.size()];
		for (int i = 0; i < categories.size(); i++) {
			Category category = categories.get(i);
			categoryNames[i] = category.getName();
		}

		// The first category is shown checked; pressing OK right away sends its id.
		selectedCategoryId = categories.get(0).getId();
		// The listeners map a clicked index back to its Category by position, relying on the names
		// array having the same order as this list.
		final List<Category> categoryList = categories;
		categoryDialog = new AlertDialog.Builder(activity)
				.setTitle(AppResources.StringRes.users_content_select_category_title)
				.setSingleChoiceItems(categoryNames, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedCategoryId = categoryList.get(which).getId();
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmTermsAndQueue(uri, isShared, userKey, selectedCategoryId, callback);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onUploadDismissed(PhotoUploader.this, true);
						}
					}
				}).show();
	}

	/**
	 * Adds the record only if this author has no upload with the same file key, so re-uploading
	 * the same file just restarts pending uploads and still reports success.
	 */
	protected void queueUpload(final Uri uri, final boolean isShared, final String userKey, final int categoryId,
			final UploadCallback callback) {
		try {
			String fileHash = buildFileKey(uri);
			UsersContentDatabase storage = getStorage();
			if (!storage.hasUploadByAuthor(fileHash, userKey)) {
				UploadRecord record;
				record = new UploadRecord(userKey, fileHash, categoryId, uri.toString(), isShared);
				storage.addUpload(record);
			}

			// Runs whether or not a new record was added.
			activity.startPendingUploads();

			if (callback != null) {
				callback.onUploadSucceeded(this);
			}
		} catch (Throwable e) {
			Log.e("TattooResultPhoto", "upload has failed", e);

			if (callback != null) {
				callback.onUploadDismissed(PhotoUploader.this, false);
			}
		}
	}

	/**
	 * The terms dialog appears only until the user proceeds once, because the flag is set before
	 * queueing and later uploads go straight to queueUpload; cancelling leaves the flag unset.
	 */
	protected void confirmTermsAndQueue(final Uri uri, final boolean isShared, final String userKey, final int categoryId,
			final UploadCallback callback) {
		if (UsageManager.isUsersContentTermsDialogShowed(activity)) {
			queueUpload(uri, isShared, userKey, categoryId, callback);
			return;
		}

		String termsUrl = ((TattooLibraryApp) activity.getApplication()).getUsersContentTermsUrl();
		// The terms URL is substituted into the message string, and the result is parsed as HTML.
		Spanned message = Html.fromHtml(activity.getString(AppResources.StringRes.users_content_terms_message, termsUrl));
		// Uses create() rather than show() so the show listener can be attached before the dialog
		// appears.
		termsDialog = new AlertDialog.Builder(activity).setTitle(AppResources.StringRes.users_content_terms_title)
				.setMessage(message)
				.setPositiveButton(AppResources.StringRes.users_content_terms_proceed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UsageManager.setUsersContentTermsDialogShowed(activity, true);
						queueUpload(uri, isShared, userKey, categoryId, callback);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onUploadDismissed(PhotoUploader.this, true);
						}
					}
				}).create();
		// makes the terms link in the message clickable
		termsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The message view exists only once the dialog is shown, which is why this runs in
				// onShow.
				TextView text = (TextView) termsDialog.findViewById(android.R.id.message);
				text.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
		termsDialog.show();
	}
}
