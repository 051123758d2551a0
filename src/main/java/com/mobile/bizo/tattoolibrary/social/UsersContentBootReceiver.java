/*
 * Boot receiver variant that supplies a new UsersContentHelper each time the base receiver asks
 * for a content helper.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;

import com.mobile.bizo.content.AbstractContentBootReceiver;
import com.mobile.bizo.content.ContentHelper;

public class UsersContentBootReceiver extends AbstractContentBootReceiver {

	@Override
	public ContentHelper getContentHelper(Context context) {
		return new UsersContentHelper();
	}

}
