/*
 * Fixed ad sizes in width and height, plus a mapping from ad type to size.
 */
package com.privito.sdk.mediation;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.logger.Logger;

public enum BannerSize {
    BANNER_SIZE_320x50(320, 50),
    BANNER_SIZE_728x90(728, 90),
    BANNER_SIZE_INTERSTITIAL(-1, -1);

    public final int width;
    public final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerSize from(AdType adType) {
        // Only interstitial, video and native types map to a size; any other type, null included,
        // is logged and gives null.
        if (adType == AdType.INTERSTITIAL || adType == AdType.VIDEO || adType == AdType.NATIVE) {
            return BANNER_SIZE_INTERSTITIAL;
        }
        Logger.debug("Empty banner size");
        return null;
    }
}
