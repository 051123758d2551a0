package com.mobile.bizo.tattoolibrary.social;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialogs of the users content used outside its screens.
 */
public class SocialDialogs {

	/**
	 * The callback of showReportDialog, which receives the chosen issue.
	 */
	public interface ReportIssueCallback {
		void onReportIssue(UsersContentPhoto.ReportIssue reportIssue);
	}

	/** The viewer's report dialog: asks for an issue and hands the chosen one to the callback. */
	public static AlertDialog showReportDialog(Context context, final ReportIssueCallback callback) {
		// Callers outside the viewer need no viewer callback type. The callback is called without
		// a null check.
		return UsersContentViewerFragment.createReportDialog(context, new UsersContentViewerFragment.ReportIssueCallback() {
			@Override
			public void onIssueSelected(UsersContentPhoto.ReportIssue issue) {
				callback.onReportIssue(issue);
			}
		});
	}
}
