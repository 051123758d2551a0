/*
 * Prefetches what a native ad needs before it is shown: the icon, main image and ad-choice icon as
 * bitmaps, and, when video caching is on, the parsed VAST model and its media file. load() builds
 * an AdLoadRequest that holds the current immutable AdData, then queues one loadable for each
 * pending resource on a single-thread dispatcher. The media file goes to a separate static-thread
 * dispatcher once the VAST model is known. Each callback copies the AdData with its result and
 * hands it back to the request, which reports to the Listener once nothing enabled by the Options
 * is still pending, or on the first failure.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.ImageLoadable;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderSingleThreadDispatcher;
import com.privito.sdk.network.LoaderStaticThreadDispatcher;
import com.privito.sdk.network.MediaStorageLoadable;
import com.privito.sdk.network.VastLoadable;
import com.privito.sdk.utils.MediaCache;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastMediaModel;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdResourceLoader {

    private final Context context;
    private final LoaderSingleThreadDispatcher singleThreadLoader;
    private final LoaderStaticThreadDispatcher staticThreadLoader;
    private final MediaCache mediaCache;
    /**
     * The request in progress, if any. It is replaced on each load and set to null by cancel,
     * release and both terminal callbacks, so at most one request is tracked at a time.
     */
    private AdLoadRequest request;

    /**
     * Uses a named single-thread dispatcher for bitmaps and VAST parsing, a static-thread
     * dispatcher for media files, and a MediaCache whose entries live for the native ad type's
     * TTL.
     */
    public NativeAdResourceLoader(final Context context) {
        this(context,
                new LoaderSingleThreadDispatcher("Privito_Loader_NativeAdResources"),
                new LoaderStaticThreadDispatcher("Privito_Loader_NativeAdMediaCache"),
                new MediaCache(context, AdType.NATIVE.ttlMillis()));

    }

    private NativeAdResourceLoader(final Context context,
                                   final LoaderSingleThreadDispatcher singleThreadLoader,
                                   final LoaderStaticThreadDispatcher staticThreadLoader,
                                   final MediaCache mediaCache) {
        this.context = context;
        this.singleThreadLoader = singleThreadLoader;
        this.staticThreadLoader = staticThreadLoader;
        this.mediaCache = mediaCache;
    }

    @SuppressWarnings("unused")
    public synchronized void cancel() {
        request = null;
        singleThreadLoader.cancel();
    }

    @SuppressWarnings("unused")
    public synchronized void load(final NativeAdData.AdData adData,
                                  final Listener listener) {
        // Options.DEFAULT prefetches all three images and skips VAST parsing and video caching.
        load(adData, Options.DEFAULT, listener);
    }

    @SuppressWarnings("unused")
    public synchronized void load(final NativeAdData.AdData adData,
                                  final Options options,
                                  final Listener listener) {
        // Any earlier request is abandoned and its queued loads are cancelled before the new one
        // starts.
        if (request != null) {
            cancel();
        }
        // The AdLoadRequest constructor already checks readiness. If nothing needs loading,
        // onAllLoaded runs before this assignment completes and the request's AdData is cleared,
        // so every URL getter below returns null and nothing is queued.
        request = new AdLoadRequest(adData, options, new AdLoadRequest.LoadCallback() {

            @Override
            public void onAllLoaded(final NativeAdData.AdData currentAdData) {
                // Both terminal callbacks clear the request and cancel the remaining queued loads
                // before notifying the listener.
                cancel();
                listener.onAllResourceLoaded(currentAdData);
            }

            @Override
            public void onFailed(final IOException error) {
                cancel();
                listener.onFailedToLoad(error);
            }

            @Override
            public void onMediaRequired() {
                // Runs after the VAST model is parsed while the request is still not ready. The
                // media URL is non-null only when cacheVideo is on and the media model reports
                // IS_LOADING.
                final String mediaUrl = request == null ? null : request.getMediaUrl();
                if (mediaUrl != null) {
                    final Loader.Callback mediaCallback =
                            new VastMediaCallback(request);
                    // The media file is downloaded into mediaCache on the static-thread
                    // dispatcher, keyed by its URL, not on the queue used for images.
                    staticThreadLoader.startLoad(mediaUrl,
                            new MediaStorageLoadable(mediaCache, mediaUrl),
                            mediaCallback);
                }
            }
        });
        // Each getter returns a URL only when its option is on and the resource has a URL but no
        // result yet, so disabled or already loaded resources are skipped.
        final String iconUrl = request == null ? null : request.getIconUrl();
        if (iconUrl != null) {
            singleThreadLoader.enqueue(new ImageLoadable(context, iconUrl),
                    new IconCallback(request, context.getResources()));
        }
        final String iconImage = request == null ? null : request.getImageUrl();
        if (iconImage != null) {
            singleThreadLoader.enqueue(new ImageLoadable(context, iconImage),
                    new ImageCallback(request, context.getResources()));
        }
        final String adChoiceUrl = request == null ? null : request.getAdChoiceUrl();
        if (adChoiceUrl != null) {
            singleThreadLoader.enqueue(new ImageLoadable(context, adChoiceUrl),
                    new AdChoiceCallback(request, context.getResources()));
        }
        // VAST XML parsing is queued last. Its callback may start the media download through
        // onMediaRequired.
        final String vastXml = request == null ? null : request.getVastXml();
        if (vastXml != null) {
            singleThreadLoader.enqueue(new VastLoadable(context, mediaCache, vastXml),
                    new VastModelCallback(request));
        }
    }


    /**
     * Like cancel, but calls release on the single-thread dispatcher instead of cancel.
     */
    public synchronized void release() {
        request = null;
        singleThreadLoader.release();
    }

    /**
     * Receives either the completed AdData, with loaded drawables and VAST data, or the
     * IOException from the first failing load.
     */
    public interface Listener {

        void onAllResourceLoaded(NativeAdData.AdData adData);

        void onFailedToLoad(IOException error);

    }

    /**
     * Chooses which resources must be loaded before the ad counts as ready; a disabled resource is
     * neither queued nor waited for.
     */
    public interface Options {

        boolean prefetchIcon();

        boolean prefetchImage();

        boolean prefetchAdChoiceIcon();

        /**
         * Covers both parsing the VAST XML and caching its media file.
         */
        boolean cacheVideo();

        Options DEFAULT = new Options() {
            @Override
            public boolean prefetchIcon() {
                return true;
            }

            @Override
            public boolean prefetchImage() {
                return true;
            }

            @Override
            public boolean prefetchAdChoiceIcon() {
                return true;
            }

            @Override
            public boolean cacheVideo() {
                return false;
            }
        };

    }

    /**
     * Holds the changing AdData for one load and decides when it is complete. adData is replaced
     * by each callback's copy and set to null once the request reports success or failure, which
     * turns later callbacks into no-ops. setAdData and fail call the listener after releasing this
     * object's lock, while onAdDataUpdated calls it while holding the lock.
     */
    static final class AdLoadRequest {

        private final Options options;
        private final LoadCallback listener;
        private NativeAdData.AdData adData;

        private AdLoadRequest(final NativeAdData.AdData adData,
                              final Options options,
                              final LoadCallback listener) {
            this.options = options;
            this.listener = listener;
            setAdData(adData);
        }

        /**
         * An image still needs loading when it exists, has a non-empty URL and has no drawable
         * yet. An image with an empty URL counts as done.
         */
        private static boolean isLoadableImage(final NativeAdData.AdData.Image image) {
            return image != null && !TextUtils.isEmpty(image.url) && image.drawable == null;
        }

        /**
         * A VAST tag is pending while it has XML but no parsed model.
         */
        private static boolean isLoadableVastTag(final NativeAdData.AdData.VastTag vastTag) {
            return vastTag != null && !TextUtils.isEmpty(vastTag.xml) && vastTag.vast == null;
        }

        /**
         * Media is pending only while its cache status is IS_LOADING. Any other status, such as
         * LOADED set by VastMediaCallback, counts as done.
         */
        private static boolean isLoadableMedia(final VastMediaModel mediaModel) {
            return mediaModel != null && !TextUtils.isEmpty(mediaModel.mediaUrl) &&
                    mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING;
        }

        /**
         * Returns null once the request has finished; callbacks use this to drop stale results.
         */
        private synchronized NativeAdData.AdData getAdData() {
            return adData;
        }

        /**
         * Used by the VAST callback. If the parsed model already satisfies isReady (for example,
         * when it has no loadable media URL), success is reported. Otherwise adData stays set and
         * the loader is asked to start the media download, whose callback updates it later.
         */
        private synchronized void onAdDataUpdated(final NativeAdData.AdData adData) {
            this.adData = adData;
            if (isReady()) {
                listener.onAllLoaded(this.adData.newBuilder().build());
                this.adData = null;
            } else {
                this.adData.newBuilder().build();
                listener.onMediaRequired();
            }
        }

        /**
         * Reports only the first failure. adData is nulled under the lock, so later failures or
         * successes for the same request are dropped, and a failure after success is ignored.
         */
        private void fail(final IOException error) {
            synchronized (this) {
                if (adData == null) {
                    return;
                }
                adData = null;
            }
            listener.onFailed(error);
        }

        /**
         * Stores the callback's copy and, if nothing is pending, hands a freshly built copy to the
         * listener and clears the state. Example: with default options, an ad whose image already
         * has a drawable and whose adChoice is null waits only on its icon; IconCallback's copy
         * with the drawable makes isReady true here.
         */
        private void setAdData(final NativeAdData.AdData adData) {
            final NativeAdData.AdData ready;
            synchronized (this) {
                this.adData = adData;
                if (!isReady()) {
                    return;
                }
                ready = this.adData.newBuilder().build();
                this.adData = null;
            }
            listener.onAllLoaded(ready);
        }

        // True when nothing enabled by the options is still waiting to be loaded.
        private synchronized boolean isReady() {
            // Once adData is null every getter returns null, so a finished request also reads as
            // ready.
            return !(options.prefetchIcon() && isLoadableImage(getIcon())) &&
                    !(options.prefetchImage() && isLoadableImage(getImage())) &&
                    !(options.prefetchAdChoiceIcon() && isLoadableImage(getAdChoiceIcon())) &&
                    !(options.cacheVideo() && isLoadableVastTag(getVastTag())) &&
                    !(options.cacheVideo() && isLoadableMedia(getVastMedia()));
        }


        /**
         * Each URL getter mirrors one isReady term, so a URL is returned exactly for the resources
         * isReady would wait on.
         */
        private synchronized String getIconUrl() {
            if (options.prefetchIcon()) {
                final NativeAdData.AdData.Image image = getIcon();
                if (isLoadableImage(image)) {
                    return image.url;
                }
            }
            return null;
        }

        private synchronized String getImageUrl() {
            if (options.prefetchImage()) {
                final NativeAdData.AdData.Image image = getImage();
                if (isLoadableImage(image)) {
                    return image.url;
                }
            }
            return null;
        }

        private synchronized String getAdChoiceUrl() {
            if (options.prefetchAdChoiceIcon()) {
                final NativeAdData.AdData.Image image = getAdChoiceIcon();
                if (isLoadableImage(image)) {
                    return image.url;
                }
            }
            return null;
        }

        private synchronized String getVastXml() {
            if (options.cacheVideo()) {
                final NativeAdData.AdData.VastTag tag = getVastTag();
                if (isLoadableVastTag(tag)) {
                    return tag.xml;
                }
            }
            return null;
        }

        private synchronized String getMediaUrl() {
            if (options.cacheVideo()) {
                final VastMediaModel model = getVastMedia();
                if (isLoadableMedia(model)) {
                    return model.mediaUrl;
                }
            }
            return null;
        }

        /**
         * Not synchronized itself, but called only from synchronized methods of this class.
         */
        private NativeAdData.AdData.Image getIcon() {
            return adData != null ? adData.icon : null;
        }

        private NativeAdData.AdData.Image getImage() {
            return adData != null ? adData.image : null;
        }

        private synchronized NativeAdData.AdData.Image getAdChoiceIcon() {
            // The ad-choice icon sits inside the optional AdChoice block, so both levels are
            // null-checked.
            return adData != null && adData.adChoice != null ? adData.adChoice.icon : null;
        }

        private synchronized NativeAdData.AdData.VastTag getVastTag() {
            return adData != null ? adData.vastTag : null;
        }

        /**
         * The media model exists only after the VAST XML has been parsed into vastTag.vast.
         */
        private synchronized VastMediaModel getVastMedia() {
            return adData != null && adData.vastTag != null && adData.vastTag.vast != null ?
                    adData.vastTag.vast.mediaModel : null;
        }

        interface LoadCallback {

            void onAllLoaded(NativeAdData.AdData adData);

            void onFailed(IOException error);

            void onMediaRequired();

        }

    }

    /**
     * Turns loader outcomes into two hooks. A completed load with a bitmap goes to onBitmapLoaded,
     * while cancellation, a null bitmap and load errors all become IOExceptions for
     * onBitmapFailed. The cast assumes an ImageLoadable, which is what load() enqueues with these
     * callbacks.
     */
    static abstract class BitmapCallback implements Loader.Callback {

        protected abstract void onBitmapLoaded(final Bitmap bitmap);

        protected abstract void onBitmapFailed(final IOException error);

        @Override
        public final void onLoadCanceled(final Loader.Loadable loader) {
            onBitmapFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadCompleted(final Loader.Loadable loader) {
            final Bitmap bitmap = ((ImageLoadable) loader).getBitmap();
            if (bitmap == null) {
                onBitmapFailed(new IOException("Bitmap is null"));
            } else {
                onBitmapLoaded(bitmap);
            }
        }

        @Override
        public final void onLoadError(final Loader.Loadable loader,
                                      final IOException error) {
            onBitmapFailed(error);
        }

    }

    /**
     * Stores the bitmap as the ad-choice icon's drawable, with its pixel width and height, and
     * passes the rebuilt AdData to setAdData. Failures end the whole request.
     */
    static final class AdChoiceCallback extends BitmapCallback {

        final Resources resources;

        private final AdLoadRequest request;

        private AdChoiceCallback(final AdLoadRequest request,
                                 final Resources resources) {
            this.request = request;
            this.resources = resources;
        }

        @Override
        protected void onBitmapLoaded(final Bitmap bitmap) {
            NativeAdData.AdData adData = request.getAdData();
            if (adData != null) {
                // Nested setters reach the Image inside AdChoice; the built result replaces the
                // request's AdData.
                adData = adData.newBuilder()
                        .setAdChoice(new NativeAdData.Setter<NativeAdData.AdData.AdChoice.Builder>() {
                            @Override
                            public NativeAdData.AdData.AdChoice.Builder set(final NativeAdData.AdData.AdChoice.Builder object) {
                                return object.setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                                    @Override
                                    public NativeAdData.AdData.Image.Builder set(final NativeAdData.AdData.Image.Builder object) {
                                        return object.setDrawable(new BitmapDrawable(resources, bitmap))
                                                .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                                        .setWidth(bitmap.getWidth())
                                                        .setHeight(bitmap.getHeight()));
                                    }
                                });
                            }
                        })
                        .build();
                request.setAdData(adData);
            }
        }

        @Override
        protected void onBitmapFailed(final IOException error) {
            request.fail(error);
        }

    }

    /**
     * Same pattern as AdChoiceCallback, but it sets the main image's drawable and size.
     */
    static final class ImageCallback extends BitmapCallback {

        private final AdLoadRequest request;
        private final Resources resources;

        private ImageCallback(final AdLoadRequest request,
                              final Resources resources) {
            this.request = request;
            this.resources = resources;
        }

        @Override
        protected void onBitmapLoaded(final Bitmap bitmap) {
            final NativeAdData.AdData adData = request.getAdData();
            if (adData != null) {
                request.setAdData(adData.newBuilder().setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @Override
                    public NativeAdData.AdData.Image.Builder set(final NativeAdData.AdData.Image.Builder object) {
                        return object.setDrawable(new BitmapDrawable(resources, bitmap))
                                .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                        .setWidth(bitmap.getWidth())
                                        .setHeight(bitmap.getHeight()));
                    }
                }).build());
            }
        }

        @Override
        protected void onBitmapFailed(final IOException error) {
            request.fail(error);
        }

    }

    /**
     * Same pattern again, but it sets the icon's drawable and size.
     */
    static final class IconCallback extends BitmapCallback {

        private final AdLoadRequest request;
        private final Resources resources;

        private IconCallback(final AdLoadRequest request,
                             final Resources resources) {
            this.request = request;
            this.resources = resources;
        }

        @Override
        protected void onBitmapLoaded(final Bitmap bitmap) {
            final NativeAdData.AdData adData = request.getAdData();
            if (adData != null) {
                request.setAdData(adData.newBuilder().setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                    @Override
                    public NativeAdData.AdData.Image.Builder set(final NativeAdData.AdData.Image.Builder object) {
                        return object.setDrawable(new BitmapDrawable(resources, bitmap))
                                .setSizePixels(new NativeAdData.AdData.Image.SizePixels.Builder()
                                        .setWidth(bitmap.getWidth())
                                        .setHeight(bitmap.getHeight()));
                    }
                }).build());
            }
        }

        @Override
        protected void onBitmapFailed(final IOException error) {
            request.fail(error);
        }

    }

    /**
     * Attaches the parsed VastModel to the VAST tag. It goes through onAdDataUpdated rather than
     * setAdData so that an unfinished request triggers the media download. A null model counts as
     * a failure.
     */
    final static class VastModelCallback implements Loader.Callback {

        private final AdLoadRequest request;

        private VastModelCallback(final AdLoadRequest request) {
            this.request = request;
        }

        @Override
        public void onLoadCanceled(final Loader.Loadable loader) {
            request.fail(new IOException("Load canceled"));
        }

        @Override
        public void onLoadCompleted(final Loader.Loadable loader) {
            // The cast assumes the VastLoadable that load() enqueues with this callback.
            final VastModel vastModel = ((VastLoadable) loader).getVastModel();
            if (vastModel == null) {
                request.fail(new IOException("Vast is null"));
            } else {
                final NativeAdData.AdData adData = request.getAdData();
                if (adData != null) {
                    request.onAdDataUpdated(adData.newBuilder()
                            .setVastTag(new NativeAdData.Setter<NativeAdData.AdData.VastTag.Builder>() {
                                @Override
                                public NativeAdData.AdData.VastTag.Builder set(final NativeAdData.AdData.VastTag.Builder object) {
                                    return object.setVast(vastModel);
                                }
                            }).build());
                }
            }
        }

        @Override
        public void onLoadError(final Loader.Loadable loader, final IOException error) {
            request.fail(error);
        }

    }

    /**
     * On success marks the media model LOADED, using the string the MediaStorageLoadable returned,
     * which isReady then treats as done.
     */
    final static class VastMediaCallback implements Loader.Callback {

        private final AdLoadRequest request;

        private VastMediaCallback(final AdLoadRequest request) {
            this.request = request;
        }

        @Override
        public void onLoadCanceled(final Loader.Loadable loader) {
            request.fail(new IOException("Load canceled"));
        }

        @Override
        public void onLoadCompleted(final Loader.Loadable loader) {
            // The loadable's content string becomes the cache status value; null is treated as a
            // failed download.
            final String url = ((MediaStorageLoadable) loader).getContent();
            if (url == null) {
                request.fail(new IOException("Vast media url is null"));
            } else {
                final NativeAdData.AdData adData = request.getAdData();
                if (adData != null) {
                    request.setAdData(adData.newBuilder()
                            .setVastTag(new NativeAdData.Setter<NativeAdData.AdData.VastTag.Builder>() {
                                @Override
                                public NativeAdData.AdData.VastTag.Builder set(final NativeAdData.AdData.VastTag.Builder object) {
                                    return object.setVast(new NativeAdData.Setter<VastModel.Builder>() {
                                        @Override
                                        public VastModel.Builder set(final VastModel.Builder object) {
                                            return object.setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                                                @Override
                                                public VastMediaModel.Builder set(final VastMediaModel.Builder object) {
                                                    return object.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, url));
                                                }
                                            });
                                        }
                                    });
                                }
                            }).build());
                }
            }
        }

        @Override
        public void onLoadError(final Loader.Loadable loader, final IOException error) {
            request.fail(error);
        }
    }

}
