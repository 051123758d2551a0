/*
 * Serializable value holder for one author as built by the ranking and author lookups: rank, name,
 * photo URI, total likes, hash, and whether the entry is the current user. All fields are set once
 * in the constructor.
 */
package com.mobile.bizo.tattoolibrary.social;

import java.io.Serializable;

public class UsersContentAuthor implements Serializable {
	private static final long serialVersionUID = 1L;

	private int rank;
	private String name;
	private String photoUri;
	private int allLikesCount;
	private String authorHash;
	private boolean me;

	public UsersContentAuthor(int rank, String name, String photoUri, int allLikesCount, String authorHash, boolean me) {
		this.rank = rank;
		this.name = name;
		this.photoUri = photoUri;
		this.allLikesCount = allLikesCount;
		this.authorHash = authorHash;
		this.me = me;
	}

	public int getAllLikesCount() {
		return allLikesCount;
	}

	public String getAuthorHash() {
		return authorHash;
	}

	public String getDisplayName() {
		// Returns null unchanged; otherwise it removes, ignoring case, any email domain suffix
		// that matches the pattern, with spaces and dots allowed between its parts.
		return name == null ? name : name.replaceAll("(?i)@( )*[gq]ma[ilf][ilf]( )*(\\.)*( )*com", "");
	}

	public String getName() {
		return name;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public int getRank() {
		return rank;
	}

	public boolean isMe() {
		return me;
	}
}
