/*
 * Process-wide byte cache keyed by string, backed by a storage object rooted in the app's cache
 * directory. getInstance() lazily creates one shared instance. reset() marks that instance
 * disposed and drops it, so code still holding the old reference gets nulls and no-ops from get,
 * put, clear(key) and isCached, and the next getInstance() builds a fresh one. Read and write
 * failures are swallowed and are logged only when communication debugging is on.
 */
package com.nornera.android.core.communication.cache;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.Environment;
import com.nornera.android.core.log.Logger;

import java.io.File;
import java.io.IOException;

public final class CacheManager {

    private static final String tag = Logger.makeTag(CacheManager.class);

    private static CacheManager instance = null;
    private final ControlsView storage;

    private boolean disposed;

    private CacheManager(File cacheLocation) {
        storage = new ControlsView(cacheLocation, "<ubee name=\"", "\"><\\ubee>");
    }

    public static CacheManager getInstance(Context context) {

        // Double-checked creation: the outer check avoids locking on every call, and the inner one
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager(context.getCacheDir());
                }
            }
        }
        return instance;
    }

    public static void waitForCacheThreads(Context context) throws InterruptedException {
        getInstance(context).storage.waitForThreads();
    }

    public static void reset() {

        synchronized (CacheManager.class) {
            if (instance != null) {
                // Flagging the old instance lets callers that kept a reference to it stop using
                // its storage.
                instance.disposed = true;
                instance = null;
            }
        }
    }

    public final synchronized void clear() {
        this.storage.clear();
    }

    public final void clear(String key) {
        if (disposed) {
            return;
        }

        this.storage.remove(key);
    }

    public final byte[] get(String key) {

        if (disposed) {
            return null;
        }

        byte[] cachedImageBytes = null;
        try {
            // An IOException leaves the result null, so callers cannot tell a read failure from a
            // missing key.
            cachedImageBytes = storage.get(key);
        } catch (IOException e) {
            if (Environment.isCommunicationDebug()) {
                Log.w(tag, "Reading the key '" + key + "' from the cache has failed", e);
            }
        }
        return cachedImageBytes;
    }

    public final boolean isCached(String key) {
        // Answers by reading the full entry, so checking and then calling get() reads the data
        // twice.
        return !disposed && get(key) != null;
    }

    public final void put(String key, byte[] data) {
        if (disposed) {
            return;
        }

        try {
            storage.put(key, data);
        } catch (IOException e) {
            if (Environment.isCommunicationDebug()) {
                Log.w(tag, "Writing the key '" + key + "' from the cache has failed", e);
            }
        }
    }

    public final void setSizeLimit(long limit) {
        this.storage.setSizeLimit(limit);
    }
}
