package com.privito.sdk.banner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.privito.sdk.banner.model.BannerAdParams;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.listeners.BannerAdCallback;
import com.privito.sdk.mediation.BannerSize;

/**
 * <p>Pool for banner ads</p>
 *
 */
public class BannerAdPool {
    private static final AdPool pool = new AdPool();

    private BannerAdPool() {
    }

    /**
     * <p>Start loading ad with master key {@code adUnitId}</p>
     *
     * @param activity    Activity to bind
     * @param adUnitId    Master key
     * @param container   Container to bind
     * @param bannerSize  Banner size
     * @return Ad instance
     */
    public static BannerAd load(@NonNull final Activity activity,
                                @NonNull final String adUnitId,
                                @NonNull final ViewGroup container,
                                @NonNull final BannerSize bannerSize) {
        return load(activity, adUnitId, container, bannerSize, null);
    }

    /**
     * <p>Start loading ad with master key {@code adUnitId}</p>
     *
     * @param activity    Activity to bind
     * @param adUnitId    Master key
     * @param container   Container to bind
     * @param bannerSize  Banner size
     * @param callback    Callback
     * @return Ad instance
     */
    public static BannerAd load(@NonNull final Activity activity,
                                @NonNull final String adUnitId,
                                @NonNull final ViewGroup container,
                                @NonNull final BannerSize bannerSize,
                                @Nullable final BannerAdCallback callback) {
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        // Only the two standard banner sizes are accepted; any other BannerSize fails fast here.
        if (bannerSize != BannerSize.BANNER_SIZE_320x50 && bannerSize != BannerSize.BANNER_SIZE_728x90) {
            throw new IllegalArgumentException("Wrong bannerSize for BannerAd: " + bannerSize + "; Should be BANNER_SIZE_320x50 or BANNER_SIZE_728x90");
        }
        // An existing pooled ad matching this unit id and these params is reused, so repeated
        // loads do not create new loaders.
        BannerAd bannerAd = pool.get(adUnitId, new BannerAdParams(activity, container, bannerSize));
        if (bannerAd == null) {
            final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.BANNER);
            final BannerAdLoader bannerLoader = new BannerAdLoader(activity, container, adUnitId, bannerSize, new AdLoadStrategy(), adUnitStorage);
            // The ad is given the pool so it can refer back to it; it is added below only when
            // newly created.
            bannerAd = new BannerAdImpl(bannerLoader, pool);
            pool.add(bannerAd);
        }
        // The callback is replaced on every load, including with null, so an earlier callback
        // stops receiving events.
        bannerAd.setCallback(callback);
        // Reload runs for pooled and new ads alike, so every call to load starts a request.
        bannerAd.reloadAd();
        return bannerAd;
    }
}
