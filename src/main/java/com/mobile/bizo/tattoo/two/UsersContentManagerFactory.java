package com.mobile.bizo.tattoo.two;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

public class UsersContentManagerFactory implements IContentDataManagerFactory {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager getDataManager(Application application) {
		TattooApp app = (TattooApp) application;
		UsersContentManager dataManager = app.getUsersContentManager();
		return dataManager;
	}
}
