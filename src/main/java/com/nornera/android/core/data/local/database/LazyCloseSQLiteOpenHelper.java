package com.nornera.android.core.data.local.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nornera.android.core.util.TimeoutTimer;
import com.nornera.android.core.util.Validator;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A helper that performs lazy close actions for the {@link SQLiteDatabaseWrapper}.
 * <p/>
 * To use this the client uses the methods:
 * <ul>
 * <li>{@link #openDatabase()} - Get hold of the {@code SQLiteDatabase} and open it if required to</li>
 * <li>{@link #closeDatabase()} - Release the {@code SQLiteDatabase} and close it after a period of
 * idleness.</li>
 * </ul>
 * The database will not be closed immediately, the close operation will get postponed for a defined
 * amount of time ({@link #getDelaySeconds()} )- lazy close. If the in the meantime a call to
 * {@link #openDatabase()} takes place the count of clients is incremented by one for each of those
 * calls and decrease it by each call to {@link #closeDatabase()}.
 *
 */
public class LazyCloseSQLiteOpenHelper
{
    private SQLiteDatabaseWrapper database;
    private TimeoutTimer idleTimer;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The database is closed only
     * while this is exactly zero.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * If the handler has been collected, errors are dropped without notice.
     */
    private WeakReference<Thread.UncaughtExceptionHandler> errorHandler;

    /**
     * Instantiates a new {@code LazyCloseSQLiteOpenHelper} instance.
     *
     * @param context the context
     * @param name the name
     * @param factory the factory
     * @param version the version
     * @param errorHandler an optional error handler
     */
    public LazyCloseSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                     int version, Thread.UncaughtExceptionHandler errorHandler)
    {
        database = new SQLiteDatabaseWrapper(context, name, factory, version);
        if (errorHandler != null)
        {
            this.errorHandler = new WeakReference<Thread.UncaughtExceptionHandler>(errorHandler);
        }
    }

    /**
     * This method is called by the client to signal that he no longer needs the {@code SQLiteDatabase}.
     */
    public synchronized void closeDatabase()
    {
        try
        {
            Validator.notMainThread("Database methods should not be called on the main thread");
            // Only releases the hold; the actual close happens in the idle task. Each call must
            // match one openDatabase, because the count is not clamped at zero.
            openCount.decrementAndGet();
        }
        catch (Throwable t)
        {
            onUnexpectedError(t);
        }
    }

    /**
     * Closes at once, but only if no client holds the database; otherwise it does nothing.
     */
    public void closeNow()
    {
        synchronized (this)
        {
            try
            {
                Validator.notMainThread("Database methods should not be called on the main thread");
                if (openCount.intValue() == 0)
                {
                    if (database != null && database.isOpen())
                    {
                        database.closeDatabase();

                        synchronized (this)
                        {
                            if (idleTimer != null)
                            {
                                idleTimer.stop();
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                onUnexpectedError(t);
            }
        }
    }

    /**
     * Return the delay in seconds set for this client, default is 60 seconds.
     */
    protected int getDelaySeconds() {
        // Example: with 60, the database closes about one minute after the most recent
        // openDatabase, if every holder has released it by then.
        return 60;
    }

    /**
     * Forwards an unexpected error to the error handler given at construction, if it is still reachable.
     */
    public final void onUnexpectedError(final Throwable t)
    {
        // Without a handler given at construction, or once it has been collected, the error is
        // ignored.
        if (errorHandler != null)
        {
            Thread.UncaughtExceptionHandler handler = errorHandler.get();

            if (handler != null)
            {
                handler.uncaughtException(Thread.currentThread(), t);
            }
        }
    }

    /**
     * Opens the underlying {@code SQLiteDatabase} but only if closed in anyway ensures referenced to
     * the same instance through the lifetime of this {@code LazyCloseSQLiteOpenHelper}
     * <p/>
     * Any client that signaled that it required it previously through the {@link #openDatabase()}
     * should signal with a call to {@link #closeDatabase()} that it has finished using it.
     *
     * @return the database wrapper, or null if opening failed
     */
    public synchronized SQLiteDatabaseWrapper openDatabase()
    {
        // Null on any failure. By then the open count may already have been raised.
        SQLiteDatabaseWrapper wrapper = null;
        try
        {
            Validator.notMainThread("Database methods should not be called on the main thread");

            // Only the first holder opens the database. getWritableDatabase may run the schema
            // callbacks at this point.
            if (openCount.incrementAndGet() == 1)
            {
                // callback to onCreate(), onUpgrade(), onDowngrade(), may take place here
                database.openDatabase();
            }

            // Restart the idle close timer
            if (idleTimer != null)
            {
                idleTimer.stop();
            }

            // A new timer replaces the old one on every open, so the delay counts from the latest
            // open, not the latest close.
            idleTimer = new TimeoutTimer();
            idleTimer.start(idleCloseTask, getDelaySeconds(), TimeUnit.SECONDS);
            wrapper = database;
        }
        catch (Throwable t)
        {
            onUnexpectedError(t);
        }

        return wrapper;
    }

    public void setDatabaseListener(SQLiteDatabaseListener listener)
    {
        database.setListener(listener);
    }

    /**
     * Runs on the timer's thread and takes the helper's lock, so it cannot interleave with open or
     * close.
     */
    private Runnable idleCloseTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                synchronized (LazyCloseSQLiteOpenHelper.this)
                {
                    Validator.notMainThread("Database methods should not be called on the main thread");
                    // If a client still holds the database, it stays open until a later
                    // openDatabase restarts the timer or closeNow runs.
                    if (openCount.intValue() == 0)
                    {
                        if (database != null && database.isOpen())
                        {
                            database.closeDatabase();
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                onUnexpectedError(t);
            }
        }
    };
}
