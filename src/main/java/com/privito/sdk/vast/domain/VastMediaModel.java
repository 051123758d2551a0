/*
 * Holds one VAST video's media URL, its optional click-through URL and its cache status, as an
 * immutable value that is copied and changed only through a Builder. The Builder rejects an empty
 * media URL and defaults a missing status to streaming. A Parcel carries the three fields in a
 * fixed order and rebuilds them through the same Builder, so a parcelled model with an empty URL
 * comes back as null.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationPresenter;
import android.text.TextUtils;

public class VastMediaModel implements Parcelable {
    public final String mediaUrl;
    public final String videoClickThroughUrl;
    public final CacheStatus cacheStatus;

    public static class Builder {
        @Nullable
        private String mediaUrl;
        @Nullable
        private String videoClickThroughUrl;
        @Nullable
        private CacheStatus cacheStatus;

        /**
         * Reads the fields in the same order writeToParcel writes them; changing one side alone
         * would shift every later field.
         */
        private Builder(Parcel parcel) {
            this.mediaUrl = parcel.readString();
            this.videoClickThroughUrl = BottomNavigationPresenter.a(parcel);
            this.cacheStatus = BottomNavigationPresenter.a(parcel, CacheStatus.CREATOR);
        }

        Builder(VastMediaModel model) {
            this.mediaUrl = model.mediaUrl;
            this.videoClickThroughUrl = model.videoClickThroughUrl;
            this.cacheStatus = model.cacheStatus;
        }

        Builder() {

        }

        public Builder setVideoClickThroughUrl(@Nullable String videoClickThroughUrl) {
            this.videoClickThroughUrl = videoClickThroughUrl;
            return this;
        }

        public Builder setMediaUrl(@Nullable String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        public Builder setCacheStatus(@Nullable CacheStatus cacheStatus) {
            this.cacheStatus = cacheStatus;
            return this;
        }

        @Nullable
        public VastMediaModel build() {
            // An empty or null media URL gives no model at all, so callers of build and
            // createFromParcel must handle null.
            if (TextUtils.isEmpty(mediaUrl)) {
                return null;
            }

            // A missing status falls back to streaming, which makes isVastEventSubscriberRequired
            // return false.
            if (cacheStatus == null) {
                cacheStatus = new CacheStatus(CacheStatus.Status.STREAMING);
            }

            return new VastMediaModel(mediaUrl, videoClickThroughUrl, cacheStatus);
        }
    }

    /**
     * The click-through URL comes from the linear part of the media file's ad unit only when every
     * link in that chain is non-null; otherwise it is null.
     */
    VastMediaModel(MediaFile mediaFile, CacheStatus cacheStatus) {
        this(mediaFile.url, mediaFile.adUnit != null
                && mediaFile.adUnit.linear != null
                && mediaFile.adUnit.linear.clickThrough != null
                ? mediaFile.adUnit.linear.clickThrough.url
                : null, cacheStatus);
    }

    VastMediaModel(String mediaUrl, @Nullable String videoClickThroughUrl, CacheStatus cacheStatus) {
        this.mediaUrl = mediaUrl;
        this.videoClickThroughUrl = videoClickThroughUrl;
        this.cacheStatus = cacheStatus;
    }

    /**
     * True for any status other than streaming and loaded, such as the loading status that
     * VastModel.Processor assigns to non-streaming delivery.
     */
    public boolean isVastEventSubscriberRequired() {
        return cacheStatus.status != CacheStatus.Status.STREAMING && cacheStatus.status != CacheStatus.Status.LOADED;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mediaUrl);
        BottomNavigationPresenter.a(dest, videoClickThroughUrl);
        BottomNavigationPresenter.a(dest, flags, cacheStatus);
    }

    public static final Parcelable.Creator<VastMediaModel> CREATOR = new ParcelCreator();

    static final class ParcelCreator implements Parcelable.Creator<VastMediaModel> {
        @Override
        public final VastMediaModel createFromParcel(Parcel source) {
            // Restoring goes through Builder.build, so a parcelled model follows the same
            // empty-URL and default-status rules as a newly built one.
            return new Builder(source).build();
        }

        @Override
        public final VastMediaModel[] newArray(int size) {
            return new VastMediaModel[size];
        }
    }
}
