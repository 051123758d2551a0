package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

/**
 * Factory for content data manager.<br/><br/>
 * Is serialized together with {@link ContentHelper}.
 */
public interface IContentDataManagerFactory extends Serializable {

    /**
     * Called at least twice per work run: once to validate the restored helper, and once to get
     * the manager.
     */
    public ConfigDataManager createConfigDataManager(Application context);

}
