/*
 * Immutable value describing one queued upload: which author uploads which file, into which
 * category, and whether it is shared or silent.
 */
package com.mobile.bizo.tattoolibrary.social;

/**
 * Users content upload entry. Created when user want to upload new entry
 *
 */
public class UploadRecord {

	private String userKey;

	private String fileHash;

	private int categoryId;

	/** Uri in string form of file to upload */
	private String uriString;

	private boolean isShared;

	private boolean isSilent;

	/**
	 * Records created through this constructor are never silent.
	 */
	public UploadRecord(String userKey, String fileHash, int categoryId, String uriString, boolean isShared) {
		this(userKey, fileHash, categoryId, uriString, isShared, false);
	}

	public String getUserKey() {
		return userKey;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getUriString() {
		return uriString;
	}

	public String getFileHash() {
		return fileHash;
	}

	/**
	 * Concatenates the author key and the file key, e.g. "u1" and "k9" give "u1k9".
	 */
	public String getUploadKey() {
		return getUserKey() + getFileHash();
	}

	public boolean isShared() {
		return isShared;
	}

	public boolean isSilent() {
		return isSilent;
	}

	public UploadRecord(String userKey, String fileHash, int categoryId, String uriString, boolean isShared, boolean isSilent) {
		this.userKey = userKey;
		this.fileHash = fileHash;
		this.categoryId = categoryId;
		this.uriString = uriString;
		this.isShared = isShared;
		this.isSilent = isSilent;
	}
}
