package com.privito.sdk.banner;

import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;

/**
 * <p>Interface that represents banner advertise</p>
 *
 */
public interface BannerAd extends Ad, LifecycleCallback {
    /**
     * <p>Bind callback with ad object</p>
     *
     * @param callback Banner ad callback
     */
    void setCallback(@Nullable BannerAdCallback callback);

    /**
     * <p>Returns reference to service callback</p>
     *
     * @return Link to callback or null
     */
    BannerAdCallback getCallback();

    /**
     * <p>Returns reference to container or null if container has been collected by gc</p>
     *
     * @return Link to the container
     */
    ViewGroup getContainerView();

    /**
     * <p>Returns banner size</p>
     *
     * @return Banner size
     */
    BannerSize getBannerSize();

    /**
     * <p>Returns true if auto refresh has been turned on</p>
     *
     * @return Whether it's a ad with auto refresh to be enabled
     */
    boolean isAutoRefreshEnabled();

    /**
     * <p>Enables auto refresh</p>
     *
     * @param value auto refresh value
     */
    void setAutoRefreshEnabled(boolean value);

}
