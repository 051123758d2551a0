/*
 * Runs loads one at a time on a single, lazily created Loader named threadName, queueing the rest
 * in arrival order. enqueue starts a request at once when the loader is idle and otherwise appends
 * it. Each request's callback is wrapped, so that once the caller's callback has run, the next
 * queued request starts. cancel and release clear the queue before cancelling or releasing the
 * loader.
 */
package com.privito.sdk.network;

import com.privito.sdk.network.Loader.Callback;
import com.privito.sdk.network.Loader.Loadable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public class LoaderSingleThreadDispatcher {

    static final class PendingRequest {
        private final Loadable loadable;
        private final Callback callback;

        private PendingRequest(Loadable loadable, Callback callback) {
            this.loadable = loadable;
            this.callback = callback;
        }
    }

    private final String threadName;
    private Loader loader;
    /**
     * First in, first out: add appends to the end and pollFirst takes the oldest request.
     */
    private final Deque<PendingRequest> pendingQueue = new ArrayDeque<>();

    public LoaderSingleThreadDispatcher(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Synchronized like the public methods, because the wrapped callbacks call it.
     */
    private synchronized void startNextPending() {
        if (!pendingQueue.isEmpty()) {
            final PendingRequest nextRequest = pendingQueue.pollFirst();
            startLoading(nextRequest);
        }
    }

    private void startLoading(final PendingRequest request) {
        getLoader().startLoading(request.loadable, new Callback() {
            @Override
            public final void onLoadCanceled(Loadable loadable) {
                request.callback.onLoadCanceled(loadable);
                startNextPending();
            }

            @Override
            public final void onLoadCompleted(Loadable loadable) {
                request.callback.onLoadCompleted(loadable);
                startNextPending();
            }

            @Override
            public final void onLoadError(Loadable loadable, IOException error) {
                request.callback.onLoadError(loadable, error);
                startNextPending();
            }
        });
    }

    private Loader getLoader() {
        // Created on first use, even from cancel or release; every caller reaches this while
        // holding the lock.
        if (loader == null) {
            loader = new Loader(threadName);
        }
        return loader;
    }

    public synchronized void cancel() {
        pendingQueue.clear();
        getLoader().cancelLoading();
    }

    public synchronized void enqueue(Loadable loadable, Callback callback) {
        final PendingRequest request = new PendingRequest(loadable, callback);
        if (getLoader().isLoading()) {
            pendingQueue.add(request);
        } else {
            startLoading(request);
        }
    }

    public synchronized void release() {
        pendingQueue.clear();
        getLoader().release();
    }
}
