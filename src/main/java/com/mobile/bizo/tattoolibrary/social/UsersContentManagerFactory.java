/*
 * Creates no new manager: it returns the users content manager the application already holds, and
 * the application must be a TattooLibraryApp or the cast throws.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

public class UsersContentManagerFactory implements IContentDataManagerFactory {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager createConfigDataManager(Application application) {
		TattooLibraryApp app = (TattooLibraryApp) application;
		return app.getUsersContentManager();
	}
}
