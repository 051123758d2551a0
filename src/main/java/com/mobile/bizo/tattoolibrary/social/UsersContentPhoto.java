/*
 * Immutable record of one photo, holding the server's fields (id, author hash, name, category,
 * like count, importance, publish time, blocked, deleted) plus the local report and like state.
 * The full constructor takes every field. The shorter one, used for server data, sets the local
 * state to false and the issue to 0. Several getters are second names for one field, so getId and
 * getPhotoId, getLikesCount and getLikes, and getPublishDatetime and getDate always agree.
 */
package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.tattoolibrary.R;

/**
 * One users content photo (one Photos row), with the local flags the database keeps for it.
 */
public class UsersContentPhoto {

	/** Reasons a photo can be reported for; issueId is sent to the server as "issue". */
	public enum ReportIssue {
		/**
		 * Each constant has a fixed issueId from 1 to 5 that does not depend on declaration order,
		 * so reordering the constants does not change the number stored for a report.
		 */
		INAPPROPRIATE(R.string.users_content_report_issue_inappropriate, 1),
		OFFENSIVE(R.string.users_content_report_issue_offensive, 2),
		COPYRIGHT(R.string.users_content_report_issue_copyright, 3),
		SPAM(R.string.users_content_report_issue_spam, 4),
		OTHER(R.string.users_content_report_issue_other, 5);

		public final int nameResId;
		public final int issueId;

		ReportIssue(int nameResId, int issueId) {
			this.nameResId = nameResId;
			this.issueId = issueId;
		}
	}

	private final int id;
	private final String authorHash;
	private final String name;
	private final int categoryId;
	private final int likesCount;
	private final boolean important;
	private final String publishDatetime;
	private final boolean blocked;
	private final boolean reported;
	private final int reportIssue;
	private final boolean reportSended;
	private final boolean liked;
	private final boolean likeSended;
	private final boolean deleted;

	public UsersContentPhoto(int id, String authorHash, String name, int categoryId, int likesCount, boolean important,
			String publishDatetime, boolean blocked, boolean reported, int reportIssue, boolean reportSended, boolean liked,
			boolean likeSended, boolean deleted) {
		this.id = id;
		this.authorHash = authorHash;
		this.name = name;
		this.categoryId = categoryId;
		this.likesCount = likesCount;
		this.important = important;
		this.publishDatetime = publishDatetime;
		this.blocked = blocked;
		this.reported = reported;
		this.reportIssue = reportIssue;
		this.reportSended = reportSended;
		this.liked = liked;
		this.likeSended = likeSended;
		this.deleted = deleted;
	}

	/** A photo as the server sends it, without local flags. */
	public UsersContentPhoto(int id, String authorHash, String name, int categoryId, int likesCount, boolean important,
			String publishDatetime, boolean blocked, boolean deleted) {
		// Server data carries no local state: the photo is not reported, has issue 0 (which
		// matches no ReportIssue), has no report or like sent, and is not liked.
		this(id, authorHash, name, categoryId, likesCount, important, publishDatetime, blocked, false, 0, false, false, false, deleted);
	}

	public int getId() {
		return id;
	}

	public int getPhotoId() {
		return id;
	}

	public String getAuthorHash() {
		return authorHash;
	}

	public String getName() {
		return name;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public int getLikes() {
		return likesCount;
	}

	public boolean isImportant() {
		return important;
	}

	public String getPublishDatetime() {
		return publishDatetime;
	}

	public String getDate() {
		return publishDatetime;
	}

	public boolean isBlocked() {
		return blocked;
	}

	/**
	 * Returns the stored issue number, which is 0 when the photo is unreported; map it back by
	 * comparing with ReportIssue.issueId, not with the ordinal.
	 */
	public int getIssue() {
		return reportIssue;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
