/*
 * Callbacks a mediation adapter sends while an ad moves through loading, loading failure, showing,
 * closing and clicks.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.List;

public interface MediationListener {
    void onStartLoad();

    void onFailedToLoad(@NonNull AdapterStatus status);
    void onBannerLoaded();

    void onBannerShow();
    /**
     * Overloads of show and click also receive lists of tracking strings for impressions and
     * clicks.
     */
    void onBannerShow(@NonNull List<String> impressionTrackList);

    void onBannerClose();

    void onBannerClicked();
    void onBannerClicked(@NonNull List<String> clickTrackList,
            @NonNull List<String> impressionTrackList);
}
