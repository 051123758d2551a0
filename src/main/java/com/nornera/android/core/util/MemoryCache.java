/*
 * Keeps bitmaps in a process-wide LRU cache whose limit is measured in bytes; it is reached
 * through getInstance and used through get and put. The first put after creation, or after an
 * eviction, starts a background MessageHandler and schedules a staleness check every four minutes.
 * When no get or put happened in the last two minutes, the whole cache is emptied, and the next
 * put arms the check again. reset stops the handler and drops the singleton.
 */
package com.nornera.android.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.LruCache;

import com.nornera.android.core.annotations.VisibleForTesting;
import com.nornera.android.core.log.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This cache is used to store bitmaps in memory.
 */
public final class MemoryCache
{
    private static final String TAG = Logger.makeTag(MemoryCache.class);

    /**
     * Singleton instance.
     */
    private static AtomicReference<MemoryCache> instance = new AtomicReference<MemoryCache>();

    /**
     * Percentage of the app's heap given to the cache; it is read only when a BitmapLruCache is
     * built, so setMaxSize affects instances created afterwards.
     */
    private static int maxSize = 7;

    /* LRU cache */
    private LruCache<String, Bitmap> cache;

    /* Lifecycle */
    private AtomicBoolean initialized;

    /* Message handler */
    private MessageHandler handler;

    /* Last access */
    private Long lastAccessTime;

    /**
     * Create a new instance of the {@link com.nornera.android.core.util.MemoryCache}.
     */
    private MemoryCache(Context context)
    {
        // Any Throwable during construction is swallowed; get and put return null when cache was
        // not set.
        try
        {
            cache = new BitmapLruCache(context);

            initialized = new AtomicBoolean();

            handler = new MessageHandler("InLocoMemoryCache");
        }
        catch (Throwable e)
        {
        }
    }

    static void setMaxSize(int maxSize)
    {
        MemoryCache.maxSize = maxSize;
    }

    /**
     * Schedule regular checks for cache staleness.
     */
    private void scheduleEviction()
    {
        // check every 4 minutes; evict if no entry was accessed during the last 2 minutes
        final Long stalenessLimit = 60000 * 4L;

        // The handler drops posts until it is started
        this.handler.start();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (lastAccessTime != null)
                {
                    Long currentCacheAge = SystemClock.elapsedRealtime() - lastAccessTime;
                    // initialized is true while a check is scheduled. After more than two minutes
                    // idle the expected value is true, so the swap succeeds: initialized becomes
                    // false and the cache is cleared with no further posting. Otherwise the
                    // expected value false fails against true and the check is posted again.
                    // Example: a last access 150000 ms ago clears the cache, while one 90000 ms
                    // ago reschedules.
                    if (initialized.compareAndSet(60000 * 2L < currentCacheAge, false))
                    {
                        // Evict all entries
                        MemoryCache.clear();
                    }
                    else
                    {
                        handler.postDelayed(this, stalenessLimit, TimeUnit.MILLISECONDS);
                    }
                }

            }
        }, stalenessLimit, TimeUnit.MILLISECONDS);
    }

    /**
     * Automatically drop the cache.
     */
    @VisibleForTesting
    protected static void clear()
    {
        // Drop cache contents
        MemoryCache memoryCache = instance.get();
        if (memoryCache != null)
        {
            memoryCache.cache.evictAll();
        }
    }

    protected static MemoryCache getInstance(Context context)
    {
        MemoryCache memoryCache = instance.get();
        if (memoryCache == null)
        {
            // compareAndSet keeps only the first instance when threads race; a losing thread
            // discards the MemoryCache it built and returns the winner.
            instance.compareAndSet(null, new MemoryCache(context));
            memoryCache = instance.get();
        }
        return memoryCache;
    }

    /**
     * Reset the instance
     */
    @VisibleForTesting
    public static void reset()
    {
        MemoryCache memoryCache = instance.get();
        if (memoryCache != null)
        {
            if (memoryCache.handler != null)
            {
                //TODO: Verify this operation
                Handler handler = memoryCache.handler.getHandler();
                if (handler != null)
                {
                    handler.removeCallbacks(null);
                }
                memoryCache.handler.stop();
            }
            clear();
            instance.set(null);
        }
    }

    protected final Bitmap get(String key)
    {
        // Update timestamp
        lastAccessTime = SystemClock.elapsedRealtime();

        return cache != null ? cache.get(key) : null;
    }

    protected final Bitmap put(String key, Bitmap bitmap)
    {
        // Update timestamp
        lastAccessTime = SystemClock.elapsedRealtime();

        // Check if instance was not initialized
        if (initialized.compareAndSet(false, true))
        {
            scheduleEviction();
        }

        return cache != null ? cache.put(key, bitmap) : null;
    }

    static class BitmapLruCache extends LruCache<String, Bitmap>
    {
        BitmapLruCache(Context context)
        {
            super(computeMaxSize(context));
        }

        /**
         * The budget defaults to 10 MB when there is no context. Otherwise the memory class in MB
         * (the large one when the manifest enables largeHeap) is turned into bytes, maxSize
         * percent of it is taken, and the result is capped at 10 MB. Example: class 64 gives
         * 67108864 × 7 / 100 = 4697620 bytes; class 256 gives 18790481, which is capped to
         * 10485760.
         */
        private static int computeMaxSize(Context context)
        {
            int maxSizeInBytes = 1024 * 1024 * 10;
            long maxSizeInMB;
            if (context != null)
            {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                // Check if largeHeap is enabled
                boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
                int memoryClassBytes = am.getMemoryClass();

                if (largeHeap)
                {
                    memoryClassBytes = am.getLargeMemoryClass();
                }

                maxSizeInMB = memoryClassBytes * 1024L * 1024;

                // Use maxSize percent of the available memory
                maxSizeInMB = (int) (maxSizeInMB * maxSize / 100.0);

                maxSizeInBytes = (int) Math.min(maxSizeInMB, maxSizeInBytes);
            }
            return maxSizeInBytes;
        }

        protected int sizeOfBitmap(String key, Bitmap value)
        {
            return value.getByteCount();
        }

        /**
         * Entries are weighed in bytes via getByteCount, matching the byte budget passed to the
         * super constructor.
         */
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            return sizeOfBitmap(key, value);
        }
    }
}
