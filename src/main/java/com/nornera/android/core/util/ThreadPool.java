package com.nornera.android.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static helper to handle multiple thread schemes.
 */
public final class ThreadPool
{

    /**
     * Replaced by createPools on waitForThreadsToFinish; callers must not keep references to
     * these.
     */
    private static ThreadPoolExecutor mainPool;
    private static ThreadPoolExecutor imageLoaderPool;

    private static ScheduledExecutorService scheduler;

    private static Handler mainHandler;

    private static String threadNamePrefix = "NorneRa";

    /**
     * Pools and the main Handler exist from class load, so the first use from any thread needs no
     * setup.
     */
    static
    {
        initialize();
    }

    private ThreadPool()
    {
    }

    /**
     * Creates all executors
     */
    private static void createPools()
    {
        // The default pool uses the SynchronousQueue, where the thread count may reach infinite in excessive load
        // situations
        mainPool = new ThreadPoolExecutor(
                0, Integer.MAX_VALUE,
                60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory(threadNamePrefix + "_MainPool")
        );

        // The secondary pool keeps 2 core threads, grows up to 6 and holds only a short queue
        imageLoaderPool = new ThreadPoolExecutor(
                2, 6,
                60, TimeUnit.SECONDS,
                new LimitedQueue<Runnable>(),
                new NamedThreadFactory(threadNamePrefix + "_ImageLoader"),
                new RequeueHandler()
        );
    }

    private static void initialize()
    {
        createPools();

        scheduler = Executors.newSingleThreadScheduledExecutor();

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call builds a new executor that the caller owns and must shut down. With an unbounded
     * queue the pool never grows past one thread.
     */
    public static ThreadPoolExecutor cacheExecutor()
    {
        // Dedicated pool for cache operations, with an unbounded queue
        return new ThreadPoolExecutor(
                1, 5,
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(threadNamePrefix + "_Cache")
        );
    }

    public static void execute(Runnable runnable)
    {
        // submit wraps the runnable, so exceptions it throws are held in the Future and never
        // reach the thread.
        mainPool.submit(runnable);
    }

    public static void execute(final Runnable command, final Thread.UncaughtExceptionHandler handler)
    {
        mainPool.submit(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    command.run();
                }
                catch (Throwable e)
                {
                    // Wrapping catches the throwable before submit's Future can swallow it, so the
                    // handler sees it.
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static void execute(Runnable runnable, boolean highPriority)
    {
        if (highPriority)
        {
            imageLoaderPool.execute(runnable);
        }
        else
        {
            mainPool.execute(runnable);
        }
    }

    public static ScheduledFuture<?> executeAt(Runnable task, long delay)
    {
        return scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public static ScheduledFuture<?> executeAt(Runnable task, long delay, TimeUnit timeUnit)
    {
        return scheduler.schedule(task, delay, timeUnit);
    }

    public static ScheduledFuture<?> executeAtFixedRate(Runnable task, long delay, long interval)
    {
        return scheduler.scheduleAtFixedRate(task, delay, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Only offloads when called on the main thread; on any other thread it runs synchronously in
     * the caller.
     */
    public static void executeInBackground(Runnable runnable)
    {
        if (Validator.isMainThread())
        {
            execute(runnable);
        }
        else
        {
            runnable.run();
        }
    }

    /**
     * Off the main thread the runnable is posted and runs later; on it, it runs right away.
     */
    public static void executeInMain(Runnable runnable)
    {
        if (!Validator.isMainThread())
        {
            executeInMainAt(runnable, 0, TimeUnit.MILLISECONDS);
        }
        else
        {
            runnable.run();
        }
    }

    public static void executeInMainAt(Runnable runnable, long delay, TimeUnit timeUnit)
    {
        // Converted to milliseconds because Handler.postDelayed takes only milliseconds.
        if (timeUnit != TimeUnit.MILLISECONDS)
        {
            delay = timeUnit.toMillis(delay);
        }
        if (delay > 0)
        {
            mainHandler.postDelayed(runnable, delay);
        }
        else
        {
            mainHandler.post(runnable);
        }
    }

    public static void postOnMain(Runnable runnable)
    {
        executeInMainAt(runnable, 0, TimeUnit.MILLISECONDS);
    }

    public static <T> Future<T> submit(Callable<T> callable)
    {
        return submit(callable, false);
    }

    public static <T> Future<T> submit(Callable<T> callable, boolean highPriority)
    {
        if (highPriority)
        {
            return imageLoaderPool.submit(callable);
        }
        else
        {
            return mainPool.submit(callable);
        }
    }

    /**
     * Closes all thread executors and create new ones.
     * This can also be viewed as a flush operation for the executors queues.
     */
    public static void waitForThreadsToFinish() throws InterruptedException
    {

        // Interrupts running jobs and drops queued ones; jobs still running after 1 s keep running
        // on the old pool.
        mainPool.shutdownNow();
        mainPool.awaitTermination(1000, TimeUnit.MILLISECONDS);

        imageLoaderPool.shutdownNow();
        imageLoaderPool.awaitTermination(1000, TimeUnit.MILLISECONDS);

        // The scheduler and main handler are not recreated.
        createPools();
    }

    /**
     * Auxiliary class to re-queue the Runnable job upon rejected executions.
     * This can happen if ThreadPoolExecutor reaches its maximum threads count AND its queue is also full.
     */
    static class RequeueHandler implements RejectedExecutionHandler
    {

        private RequeueHandler()
        {
        }

        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor)
        {
            try
            {
                // Blocks the submitting thread until the queue accepts the job, so image-loader
                // work is never dropped.
                executor.getQueue().put(runnable);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the rejected job is lost in this case.
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * Auxiliary queue that refuses new elements once it already holds more than one, so the executor
     * creates extra threads (or rejects the job) instead of queueing it.
     */
    static class LimitedQueue<E> extends LinkedBlockingQueue<E>
    {

        private LimitedQueue()
        {
        }

        @Override
        public boolean offer(E e)
        {
            // Accepts while size is 0 or 1, so the queue holds at most 2 jobs before the pool adds
            // threads toward 6.
            return size() <= 1 && super.offer(e);
        }
    }

}
