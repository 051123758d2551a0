/*
 * Gives the inherited receiver a new UsersContentHelper on each call, linking it to the users
 * content worker.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;

import com.mobile.bizo.content.AbstractContentWifiReceiver;
import com.mobile.bizo.content.ContentHelper;

public class UsersContentWifiReceiver extends AbstractContentWifiReceiver {
	@Override
	public ContentHelper getContentHelper(Context context) {
		return new UsersContentHelper();
	}
}
