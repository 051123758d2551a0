/*
 * Downloads one VAST media file into a MediaCache with the native ad TTL and reports the outcome
 * through VastMediaLoadingEventSubscriber, together with the Context and the original media URL.
 * load() starts the download on a static-thread dispatcher keyed by the media URL.
 * MediaStorageCallback folds cancellation, a null content string and load errors into a single
 * failure hook that takes a text message.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.Keep;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderStaticThreadDispatcher;
import com.privito.sdk.network.MediaStorageLoadable;
import com.privito.sdk.utils.MediaCache;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

@Keep public class NativeAdVastCacheLoader {

    private final Context context;
    private final LoaderStaticThreadDispatcher loader;
    private final MediaCache mediaCache;

    public NativeAdVastCacheLoader(final Context context) {
        this.context = context;
        this.loader = new LoaderStaticThreadDispatcher("Privito_Loader_NativeAdMediaCache");
        this.mediaCache = new MediaCache(context, AdType.NATIVE.ttlMillis());
    }

    /**
     * model and its mediaUrl must be non-null. On success the event carries both the original URL
     * and the loadable's content string.
     */
    public void load(final VastMediaModel model) {
        final MediaStorageLoadable loadable = new MediaStorageLoadable(mediaCache, model.mediaUrl);
        loader.startLoad(model.mediaUrl, loadable, new MediaStorageCallback() {
            @Override
            protected void onMediaLoaded(String url) {
                VastMediaLoadingEventSubscriber.sendLoaded(context, model.mediaUrl, url);
            }

            @Override
            public void onMediaFailed(final String error) {
                VastMediaLoadingEventSubscriber.sendError(context, model.mediaUrl, error);
            }
        });

    }

    @Keep static abstract class MediaStorageCallback implements Loader.Callback {

        protected abstract void onMediaLoaded(final String url);

        protected abstract void onMediaFailed(final String error);

        @Override
        public final void onLoadCanceled(final Loader.Loadable loader) {
            onMediaFailed("Load canceled");
        }

        @Override
        public final void onLoadCompleted(final Loader.Loadable loader) {
            final String url = ((MediaStorageLoadable) loader).getContent();
            if (url == null) {
                onMediaFailed("Vast media url is null");
            } else {
                onMediaLoaded(url);
            }
        }

        @Override
        public final void onLoadError(final Loader.Loadable loader,
                                      final IOException error) {
            // getMessage may return null when the exception carries no message, and that null is
            // passed on as the error.
            onMediaFailed(error.getMessage());
        }

    }

}
