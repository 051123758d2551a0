/*
 * Gives ContentHelper the ConfigDataManager that stores promotion entries by asking the
 * application for its promotion manager. It is Serializable with a fixed version id so it can be
 * serialized alongside the helper that holds it.
 */
package com.mobile.bizo.promotion;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

public class PromotionManagerFactory implements IContentDataManagerFactory, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager createConfigDataManager(Application application) {
		// Assumes the Application is an AppLibraryApp, and otherwise throws ClassCastException.
		return ((AppLibraryApp) application).getPromotionManager();
	}
}
