/*
 * Starts at most one background load per cache URL at a time. startLoad records a new Loader,
 * running on this dispatcher's cached thread pool, in a map shared by all instances. It then wraps
 * the caller's callback so that any finish (cancel, completion or error) removes the URL's entry
 * before the caller is told. A URL can be loaded again only after its previous load has reported
 * back.
 */
package com.privito.sdk.network;

import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class LoaderStaticThreadDispatcher {

    /**
     * Static, so a URL in flight through one dispatcher also blocks startLoad on every other
     * instance; entries are removed only by LoaderCallbackWrapper.
     */
    private static final Map<String, Loader> loaders = new ConcurrentHashMap<>();

    private final ExecutorService executor;

    public LoaderStaticThreadDispatcher(String threadNamePrefix) {
        executor = Executors.newCachedThreadPool(new NamedThreadFactory(threadNamePrefix));
    }

    /**
     * Null or empty URLs, and URLs already in the map, are ignored with no callback at all. The
     * method is synchronized on this instance, which keeps the check and the put together for
     * callers sharing the same dispatcher.
     */
    public final synchronized void startLoad(String cacheUrl, Loader.Loadable loadable, Loader.Callback loadCallback) {
        if (!TextUtils.isEmpty(cacheUrl) && !loaders.containsKey(cacheUrl)) {
            Loader loader = new Loader(executor);
            loaders.put(cacheUrl, loader);
            loader.startLoading(loadable, new LoaderCallbackWrapper(cacheUrl, loadCallback));
        }
    }

    static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCount = new AtomicInteger(0);
        private final String namePrefix;

        private NamedThreadFactory(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public final Thread newThread(Runnable runnable) {
            // Names threads prefix_0, prefix_1 and so on, counting from zero for each factory.
            return new Thread(runnable, namePrefix + "_" + threadCount.getAndIncrement());
        }
    }

    static final class LoaderCallbackWrapper implements Loader.Callback {
        private final String cacheUrl;
        private final Loader.Callback delegate;

        private LoaderCallbackWrapper(String cacheUrl, Loader.Callback delegate) {
            this.cacheUrl = cacheUrl;
            this.delegate = delegate;
        }

        @Override
        public final void onLoadCanceled(Loader.Loadable loadable) {
            // The entry is removed before delegating, so a delegate that calls startLoad again for
            // the same URL is accepted.
            loaders.remove(cacheUrl);
            delegate.onLoadCanceled(loadable);
        }

        @Override
        public final void onLoadCompleted(Loader.Loadable loadable) {
            loaders.remove(cacheUrl);
            delegate.onLoadCompleted(loadable);
        }

        @Override
        public final void onLoadError(Loader.Loadable loadable, IOException e) {
            loaders.remove(cacheUrl);
            delegate.onLoadError(loadable, e);
        }
    }
}
