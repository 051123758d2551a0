/*
 * Bundles one picked VAST media file with its tracking events, companion banner and icon into an
 * immutable, parcelable model. Processor.prepare does the main work: it picks a media file from
 * the parsed Vast and sets a cache status from the delivery type. It then gathers click and
 * progress trackers from the ad unit and picks an icon and a companion, whose view and click
 * trackers are added last. A model comes back only when there is a media URL or a companion.
 * toBuilder lets callers change the media part through a Setter callback and rebuild.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.design.internal.BottomNavigationPresenter;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
public class VastModel implements Parcelable {

    /**
     * Null when no media file was picked; hasMedia tests this, and such a model still exists if it
     * has a companion.
     */
    public final VastMediaModel mediaModel;
    /**
     * Both constructors wrap the list as unmodifiable, so adding to it after construction throws
     * UnsupportedOperationException.
     */
    public final List<TrackingEvent> trackers;
    @Nullable
    public final CompanionAd companion;
    @Nullable
    public final IconAd icon;

    public static class Builder {
        private VastMediaModel.Builder mediaBuilder;
        /**
         * Holds the tracker list; only the copying constructor sets it, and while it is null build
         * returns null.
         */
        private List<TrackingEvent> mediaUrl;
        private CompanionAd companion;
        private IconAd icon;

        public Builder() {

        }

        Builder(VastModel model) {
            // A null media model leaves mediaBuilder null, so the rebuilt model's media stays null
            // unless setVastMediaModel is called.
            if (model.mediaModel != null) {
                this.mediaBuilder = model.mediaModel.newBuilder();
            }

            this.mediaUrl = model.trackers;
            this.icon = model.icon;
            this.companion = model.companion;
        }

        /**
         * Creates an empty media builder on first use, then keeps whatever the setter returns, so
         * the setter may hand back the same builder or a new one.
         */
        public Builder setVastMediaModel(Setter<VastMediaModel.Builder> mediaModelSetter) {
            if (mediaBuilder == null) {
                mediaBuilder = new VastMediaModel.Builder();
            }
            mediaBuilder = mediaModelSetter.set(mediaBuilder);
            return this;
        }

        @Nullable
        public VastModel build() {
            if (mediaUrl == null) {
                return null;
            }
            // The media part can still end up null when the media builder rejects an empty URL.
            return new VastModel(mediaBuilder != null ? mediaBuilder.build() : null, mediaUrl, companion, icon);
        }
    }

    VastModel(VastMediaModel mediaModel, List<TrackingEvent> trackers, @Nullable CompanionAd companion, @Nullable IconAd icon) {
        this.mediaModel = mediaModel;
        this.trackers = Collections.unmodifiableList(trackers);
        this.companion = companion;
        this.icon = icon;
    }

    public final boolean hasMedia() {
        return this.mediaModel != null;
    }

    @Keep
    public static final class Processor {
        private Processor() {

        }

        /**
         * Trackers are gathered in a fixed order: inline video click, inline click trackings,
         * linear trackers, companion resources, then icon view and click, then companion
         * creative-view and click. A null picker result means no icon or companion.
         */
        @Nullable
        public static VastModel prepare(Vast vast, MediaFiles.Picker prioritizer, @Nullable Icon.Picker iconPrioritizer, @Nullable Companion$Picker companionPrioritizer) {
            VastMediaModel mediaModel;
            IconAd iconAd;
            Icon icon = null;
            CompanionAd companion2;

            MediaFile mediaFile = vast.pickMediaFile(prioritizer);
            List<TrackingEvent> trackers = new ArrayList<>();

            if (mediaFile != null) {
                // Streaming delivery plays straight from the URL. Any other delivery starts in the
                // loading state, which NativeVastView handles by waiting for a media loading
                // event.
                mediaModel = new VastMediaModel(mediaFile, mediaFile.delivery == MediaFile.Delivery.STREAMING
                        ? new CacheStatus(CacheStatus.Status.STREAMING)
                        : new CacheStatus(CacheStatus.Status.IS_LOADING));

                if (mediaFile.adUnit != null) {
                    if (mediaFile.adUnit.inlineAd != null) {
                        if (mediaFile.adUnit.inlineAd.videoClicks != null) {
                            // Each tracker source gets its own numeric type code. The boolean
                            // argument is true only for this inline video-click entry.
                            trackers.add(new TrackingEvent(1, mediaFile.adUnit.inlineAd.videoClicks.url, null, true));
                        }

                        for (UrlEntry entry : mediaFile.adUnit.inlineAd.clickTrackings) {
                            trackers.add(new TrackingEvent(2, entry.url, null, false));
                        }
                    }

                    if (mediaFile.adUnit.linear != null) {
                        for (TrackerEntry entry2 : mediaFile.adUnit.linear.trackers) {
                            trackers.add(new TrackingEvent(3, entry2.url, null, false));
                        }
                    }

                    if (!mediaFile.adUnit.companions.isEmpty()) {
                        for (CompanionResource resource : mediaFile.adUnit.companions) {
                            trackers.add(TrackingEvent.fromCompanionResource(resource));
                        }
                    }
                }
            } else {
                mediaModel = null;
            }

            if (mediaFile != null) {
                Icon ic = null;

                if (mediaFile.adUnit != null) {
                    AdUnit adUnit = mediaFile.adUnit;

                    // Without an icon prioritizer, the first icon in the list is used.
                    if (!adUnit.icons.isEmpty()) {
                        if (iconPrioritizer != null) {
                            ic = iconPrioritizer.pick(adUnit.icons);
                        } else {
                            ic = adUnit.icons.get(0);
                        }
                    }
                }

                icon = ic;
            }

            if (icon == null) {
                iconAd = null;
            } else {
                iconAd = new IconAd(icon);
            }

            CompanionAd.Companion c;
            // With no media file the companion is picked from the whole Vast. With a media file it
            // comes only from that file's inline ad, so an ad unit without an inline ad gives no
            // companion.
            if (mediaFile == null) {
                c = vast.pickCompanion(companionPrioritizer);
            } else if (mediaFile.adUnit != null) {
                AdUnit adUnit2 = mediaFile.adUnit;

                if (adUnit2.inlineAd != null) {
                    InlineAd inlineAd2 = adUnit2.inlineAd;

                    c = inlineAd2.pickCompanion(companionPrioritizer);
                } else {
                    c = null;
                }
            } else {
                c = null;
            }

            if (c == null) {
                companion2 = null;
            } else {
                companion2 = new CompanionAd(c);
            }

            if (iconAd != null) {
                for (String view : iconAd.viewTrackings) {
                    trackers.add(new TrackingEvent(4, view, null, false));
                }

                for (String click : iconAd.clickTrackings) {
                    trackers.add(new TrackingEvent(5, click, null, false));
                }
            }

            if (companion2 != null) {
                for (String click : companion2.creativeViewTrackings) {
                    trackers.add(new TrackingEvent(19, click, null, false));
                }

                for (String click2 : companion2.clickTrackings) {
                    trackers.add(new TrackingEvent(6, click2, null, false));
                }
            }

            // A media file with an empty URL and no companion gives null, even though trackers
            // were collected for it.
            return !TextUtils.isEmpty(mediaFile == null ? null : mediaFile.url) || companion2 != null ?

                    new VastModel(mediaModel, trackers, companion2, iconAd) : null;
        }
    }

    public interface Setter<T> {
        T set(T item);
    }

    public final Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes: media, trackers, companion, then icon.
     */
    private VastModel(Parcel parcel) {
        this.mediaModel = BottomNavigationPresenter.a(parcel, VastMediaModel.CREATOR);
        this.trackers = Collections.unmodifiableList(parcel.createTypedArrayList(TrackingEvent.CREATOR));
        this.companion = BottomNavigationPresenter.a(parcel, CompanionAd.CREATOR);
        this.icon = BottomNavigationPresenter.a(parcel, IconAd.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        BottomNavigationPresenter.a(dest, flags, this.mediaModel);
        dest.writeTypedList(this.trackers);
        BottomNavigationPresenter.a(dest, flags, this.companion);
        BottomNavigationPresenter.a(dest, flags, this.icon);
    }

    public static final Parcelable.Creator<VastModel> CREATOR = new VastModelCreator();

    static final class VastModelCreator implements Parcelable.Creator<VastModel> {
        @Override
        public final VastModel createFromParcel(Parcel source) {
            return new VastModel(source);
        }

        @Override
        public final VastModel[] newArray(int size) {
            return new VastModel[size];
        }
    }
}
