package com.mobile.bizo.tattoo.two;

import android.content.Context;
import android.content.Intent;

import com.mobile.bizo.content.ContentHelper;

public class UsersContentHelper extends ContentHelper {
	private static final long serialVersionUID = 1L;

	public UsersContentHelper() {
		// The content id passed is 1, and the factory is passed in the same call.
		super(1, new UsersContentManagerFactory());
	}
	
	@Override
	protected Intent createDownloadingServiceIntent(Context context, boolean autoDownload) {
		Intent intent = new Intent(context, UsersContentDownloadingService.class);
		// The helper is passed to the service inside the intent, which is why this class declares
		// a serialVersionUID.
		intent.putExtra("contentHelper", this);
		// Automatic downloads run without a notification.
		intent.putExtra("disableNotification", autoDownload);
		return intent;
	}
}
