/*
 * Parses a native ad's VAST XML into a VastModel and returns a copy of the AdData that carries the
 * model. load() checks the tag up front, then queues a VastLoadable on a named single-thread
 * dispatcher. VastCallback maps the loader's outcomes to either the parsed model or an
 * IOException, and the Listener receives one of the two. cancel() cancels the dispatcher's pending
 * work.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.privito.sdk.consts.AdType;
import com.privito.sdk.network.Loader;
import com.privito.sdk.network.LoaderSingleThreadDispatcher;
import com.privito.sdk.network.VastLoadable;
import com.privito.sdk.utils.MediaCache;
import com.privito.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep public class NativeAdVastLoader {

    private final Context context;
    private LoaderSingleThreadDispatcher loader;
    private final MediaCache mediaCache;

    public NativeAdVastLoader(final Context context) {
        this.context = context;
        this.loader = new LoaderSingleThreadDispatcher("Privito_Loader_NativeAdMedia");
        this.mediaCache = new MediaCache(context, AdType.NATIVE.ttlMillis());
    }

    public void cancel() {
        loader.cancel();
    }

    public void load(final NativeAdData.AdData adData,
                     final Listener listener) {
        // A missing tag or empty XML fails at once on the calling thread, and nothing is queued.
        if (adData.vastTag == null || TextUtils.isEmpty(adData.vastTag.xml)) {
            listener.onVastFailedToLoad(new IOException("adData doesn't contains VAST xml"));
        } else {
            loader.enqueue(
                    new VastLoadable(context, mediaCache, adData.vastTag.xml),
                    new VastCallback() {
                        @Override
                        void onVastModel(final VastModel vastModel) {
                            // The listener gets a newly built AdData with vastTag.vast set, not
                            // the adData passed in.
                            final NativeAdData.AdData builder = adData.newBuilder()
                                    .setVastTag(new NativeAdData.Setter<NativeAdData.AdData.VastTag.Builder>() {
                                        @Override
                                        public NativeAdData.AdData.VastTag.Builder set(final NativeAdData.AdData.VastTag.Builder object) {
                                            return object.setVast(vastModel);
                                        }
                                    }).build();
                            listener.onVastLoaded(builder);
                        }

                        @Override
                        void onVastFailed(final IOException error) {
                            listener.onVastFailedToLoad(error);
                        }
                    }
            );
        }

    }


    public interface Listener {

        void onVastFailedToLoad(final IOException error);

        void onVastLoaded(final NativeAdData.AdData adData);

    }

    /**
     * The private constructor limits subclasses to code inside NativeAdVastLoader. Cancellation, a
     * null model and load errors all reach onVastFailed as IOExceptions, and the cast assumes a
     * VastLoadable.
     */
    @Keep abstract static class VastCallback implements Loader.Callback {

        private VastCallback() {
        }

        abstract void onVastModel(final VastModel vastModel);

        abstract void onVastFailed(final IOException error);

        @Override
        public final void onLoadCanceled(final Loader.Loadable loader) {
            onVastFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadCompleted(final Loader.Loadable loader) {
            final VastModel vastModel = ((VastLoadable) loader).getVastModel();
            if (vastModel == null) {
                onVastFailed(new IOException("Vast is null"));
            } else {
                onVastModel(vastModel);
            }
        }

        @Override
        public final void onLoadError(final Loader.Loadable loader,
                                      final IOException error) {
            onVastFailed(error);
        }

    }

}
