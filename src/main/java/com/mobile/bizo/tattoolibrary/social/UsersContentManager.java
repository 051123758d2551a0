package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;

/**
 * Data manager of the users content. It downloads nothing itself (the sync worker does that);
 * it keeps the worker's download-in-progress flag and answers the screens from the database.
 * The local author key (an account e-mail) serves as user id, e-mail and account name.
 */
public class UsersContentManager extends ConfigDataManager {

	protected UsersContentDatabase database;

	public UsersContentManager(Context context, UsersContentDatabase database) {
		super(context, new String[0], false, "usersContent");
		this.database = database;
	}

	/**
	 * The user id, e-mail and account name all come from the local author key, so setAccountName
	 * changes all three.
	 */
	public String getUserId() {
		return database.getLocalAuthor();
	}

	public String getUserEmail() {
		return database.getLocalAuthor();
	}

	public String getAccountName() {
		return database.getLocalAuthor();
	}

	public void setAccountName(String accountName) {
		database.setLocalAuthor(accountName);
	}

	public String getAuthorHash(int id) {
		return database.getAuthorHash(id);
	}

	/**
	 * This only records the request. isDeleteRequested then turns true, while isDeleted keeps its
	 * own stored flag.
	 */
	public void addDeleteRequest(UsersContentKey key) {
		database.addRemoved(key);
	}

	public boolean isDeleteRequested(int id) {
		return database.isRemoved(id);
	}

	public boolean isDeleted(int id) {
		return database.isDeleted(id);
	}

	public void setDeleted(int id, boolean deleted) {
		database.setDeleted(id, deleted);
	}

	public boolean isLiked(int id) {
		return database.isLiked(id);
	}

	public void setLiked(int id, boolean liked) {
		database.setLiked(id, liked);
	}

	/** Counts the like locally; the worker sends the liked, not yet sent photos. */
	public void addLike(int id) {
		// Only the count changes here; the liked flag is set separately through setLiked.
		database.incrementLikesCount(id);
	}

	public boolean isReported(int id) {
		return database.isReported(id);
	}

	public void setReported(int id, boolean reported) {
		database.setReported(id, reported);
	}

	/** Keeps the issue; the worker sends the reported, not yet sent photos with it. */
	public void addReport(int id, int issueId) {
		database.setReportIssue(id, issueId);
	}

	public boolean isUploading(String fileKey) {
		return database.hasUpload(fileKey);
	}

	/**
	 * True when a stored photo has both this file key and this author hash.
	 */
	public boolean isUploadedBy(String fileKey, String authorHash) {
		return database.hasPhoto(fileKey, authorHash);
	}
}
