/*
 * Supplies the ad-button ConfigDataManager by casting the Application to AppLibraryApp, so any
 * other Application type throws ClassCastException. Implements Serializable so instances can be
 * serialized along with whatever holds them.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

public class AppAdButtonManagerFactory implements IContentDataManagerFactory, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ConfigDataManager createConfigDataManager(Application application) {
        return ((AppLibraryApp)application).getAppAdButtonManager();
    }
}
