package com.nornera.android.core.data.remote;

import android.content.Context;
import android.util.SparseArray;

import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.util.NetworkAccessTools;
import com.nornera.android.core.config.CyclicReloader;
import com.nornera.android.core.config.DataControllerConfig;
import com.nornera.android.core.config.Reloader;
import com.nornera.android.core.config.ReloaderListener;
import com.nornera.android.core.data.local.Storage;
import com.nornera.android.core.data.local.StorageEntry;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible for sending the stored data to the server. It sends the data on an interval
 * or when an event could not be inserted into the storage.
 */
public class DataController implements ReloaderListener
{

    private static final String TAG = Logger.makeTag(DataController.class);

    private Context context;

    private DataControllerConfig config;

    private Storage storage;

    private Processor processor;

    private Requestor<byte[]> requestor;

    private Reloader reloader;

    private Thread.UncaughtExceptionHandler exceptionHandler;

    private boolean transmissionsEnabled;

    /**
     * Set only by whichever caller wins compareAndSet in sendIfIdle, and cleared when that send
     * reports back, so at most one transmission runs at a time. An exception thrown before the
     * request reports back is reported as a failure, which clears it.
     */
    private AtomicBoolean sending;

    /**
     * Protected constructor with the configurations mapped
     *
     * @param builder builder object with all parameters set
     */
    protected DataController(Builder builder)
    {
        context = builder.context;
        config = builder.config;
        storage = builder.storage;
        processor = builder.processor;
        requestor = builder.requestor;
        exceptionHandler = builder.exceptionHandler;
        // Transmissions start off; the cyclic reloader only runs after
        // enableTransmissionsInterval(true).
        transmissionsEnabled = false;
        sending = new AtomicBoolean(false);
        // The reloader name is the builder identifier plus "DataController", e.g. "events" gives
        // "eventsDataController", so controllers built with different identifiers get different
        // names.
        reloader = new CyclicReloader(
                builder.context,
                config.getTentativeTransmissionsInterval(),
                builder.identifier + "DataController",
                this);
    }

    /**
     * Sends the stored data, unless a transmission is already in progress.
     */
    private void sendIfIdle(final RequestListener<byte[]> listener)
    {
        // Only the caller that flips false to true sends; concurrent callers return without
        // sending and their listener is never called.
        if (sending.compareAndSet(false, true))
        {
            sendRequest(new RequestListener<byte[]>()
            {
                @Override
                public void onRequestFinished(byte[] data)
                {
                    // The caller's listener runs before the flag is cleared, so a send started
                    // from inside it is skipped.
                    listener.onRequestFinished(data);
                    sending.set(false);
                }

                @Override
                public void onRequestFailed(NorneRaException exception)
                {
                    listener.onRequestFailed(exception);
                    sending.set(false);
                }
            });
        }
    }

    /**
     * Sends request to the server with the data saved in storage.
     */
    private void sendRequest(final RequestListener<byte[]> listener)
    {
        ThreadPool.executeInBackground(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Each failure branch still reports to the listener, because the wrapper in
                    // sendIfIdle clears the sending flag only there.
                    if (!NetworkAccessTools.isNetworkAvailable(context))
                    {
                        listener.onRequestFailed(new NorneRaException("Error: Please check internet connection!"));
                    }
                    else
                    {
                        SparseArray<StorageEntry> dump = storage.dump();
                        if (dump == null || dump.size() == 0)
                        {
                            // An empty or null dump counts as success with null data, so the
                            // caller's success path, such as storage.clean(), still runs.
                            listener.onRequestFinished(null);
                        }
                        else
                        {
                            SerializedData serializedData = processor.process(dump);
                            if (serializedData == null)
                            {
                                listener.onRequestFailed(new NorneRaException("Error: Could not process storage dump data!"));
                            }
                            else
                            {
                                // Payloads above the configured WWAN limit are only sent over
                                // wifi; smaller ones go over any network.
                                if (serializedData.getData().length > config.getLimitWWANSize() && !NetworkAccessTools.isConnectedViaWifi(context))
                                {
                                    listener.onRequestFailed(new NorneRaException("Error: Data is too big to be sent through mobile networks, try to connect to wifi!"));
                                }
                                else
                                {
                                    requestor.sendRequestWithData(serializedData, config.getService(), listener);
                                }
                            }
                        }
                    }
                }
                catch (Throwable e)
                {
                    // A throwable here is reported to the listener as a failure, so the sending flag is cleared.
                    uncaughtException(Thread.currentThread(), e);
                    listener.onRequestFailed(new NorneRaException("Error: Could not send storage dump data!"));
                }
            }
        });
    }

    /**
     * Inserts the event into the storage without forcing a transmission.
     *
     * @param key    key of the event
     * @param values values to send
     */
    public void addEvent(int key, Map<String, Serializable> values)
    {
        addEvent(key, values, false, null);
    }

    /**
     * This method will insert the data sent through params in our storage. Whenever a client wants
     * to add an event, it will call this method with the data parameter specified
     *
     * @param key      key of the event
     * @param values   values to send
     * @param checkNow if true, the stored data is sent right after the insert
     * @param listener optional listener notified about the result
     */
    public void addEvent(final int key, final Map<String, Serializable> values, final boolean checkNow, final RequestListener<byte[]> listener)
    {
        // With the config disabled the event is dropped and the listener is never called.
        if (config.isEnabled())
        {
            ThreadPool.executeInBackground(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        boolean inserted = storage.insert(key, values);
                        // A failed insert, which the class comment treats as a full storage,
                        // forces a send even when checkNow is false.
                        if (checkNow || !inserted)
                            sendIfIdle(new RequestListener<byte[]>()
                            {
                                @Override
                                public void onRequestFinished(byte[] data)
                                {
                                    // Stored events are removed only after a successful send or an
                                    // empty dump.
                                    storage.clean();
                                    if (listener != null)
                                        listener.onRequestFinished(data);
                                }

                                @Override
                                public void onRequestFailed(NorneRaException exception)
                                {
                                    // On failure the storage is trimmed rather than cleared, so
                                    // some events may be kept for the next attempt.
                                    storage.trim();
                                    if (listener != null)
                                        listener.onRequestFailed(exception);
                                }
                            });
                        // Without a send the listener gets an immediate null result after the
                        // insert; with one it waits for the send, and gets nothing if sendIfIdle
                        // skipped it.
                        else if (listener != null)
                        {
                            listener.onRequestFinished(null);
                        }
                    }
                    catch (Throwable e)
                    {
                        exceptionHandler.uncaughtException(Thread.currentThread(), e);
                        if (listener != null)
                            listener.onRequestFailed(new NorneRaException("Error: Could not store the event!"));
                    }
                }
            });
        }
    }

    /**
     * Sets if the transmissions will be enabled and restarts the interval
     *
     * @param enabled, true if the transmissions activities should run, false otherwise
     */
    public void enableTransmissionsInterval(boolean enabled)
    {
        // Starting requires the config to be enabled; repeated calls with the same value do
        // nothing, so the reloader is never started twice.
        if (!transmissionsEnabled && enabled && config.isEnabled())
        {
            transmissionsEnabled = true;
            reloader.start();
        }
        else if (transmissionsEnabled && !enabled)
        {
            transmissionsEnabled = false;
            reloader.finish();
        }
        // A disabled config always discards stored events, whatever the requested state.
        if (!config.isEnabled())
        {
            storage.clean();
        }
    }

    /**
     * Errors of the reloader are ignored.
     */
    @Override
    public void onError(final Throwable throwable)
    {

    }

    /**
     * Called by the reloader on each interval; sends the stored data.
     */
    @Override
    public void onTimeToReload()
    {
        // Interval sends ignore the result and neither clean nor trim the storage.
        if (transmissionsEnabled)
        {
            sendIfIdle(new RequestListener<byte[]>()
            {
                @Override
                public void onRequestFinished(byte[] data)
                {

                }

                @Override
                public void onRequestFailed(NorneRaException exception)
                {

                }
            });
            // Stops the interval once the config turns disabled, which also cleans the storage.
            if (!config.isEnabled())
                enableTransmissionsInterval(false);
        }
    }

    /**
     * Forwards the exception to the exception handler, if there is one.
     *
     * @param thread    thread where the exception happened
     * @param exception the exception
     */
    public void uncaughtException(Thread thread, Throwable exception)
    {
        if (exceptionHandler != null)
            exceptionHandler.uncaughtException(thread, exception);
    }

    /**
     * A class that creates a new instance of the DataController.
     */
    public static class Builder
    {

        private Context context;

        private DataControllerConfig config;

        private String identifier;

        private Requestor<byte[]> requestor;

        private Storage storage;

        private Processor processor;

        private Thread.UncaughtExceptionHandler exceptionHandler;

        /**
         * Checks if all parameters are set
         *
         * @return new instance of DataController
         */
        public DataController build()
        {
            // Every field is required; a missing one fails here instead of when first used.
            Validator.notNull(context, "Context");
            Validator.notNull(config, "Data Controller Config");
            Validator.notNull(identifier, "Id");
            Validator.notNull(storage, "Storage");
            Validator.notNull(processor, "Processor");
            Validator.notNull(requestor, "Requestor");
            Validator.notNull(exceptionHandler, "Uncaught Exception Handler");
            return new DataController(this);
        }

        /**
         * Sets the context
         *
         * @param context current context
         * @return builder
         */
        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        /**
         * Sets the DataControllerConfig
         *
         * @param config the DataControllerConfig which have various configurations
         * @return builder
         */
        public Builder setDataControllerConfig(DataControllerConfig config)
        {
            this.config = config;
            return this;
        }

        /**
         * Sets the id
         *
         * @param identifier id related to DataController instance
         * @return builder
         */
        public Builder setId(String identifier)
        {
            this.identifier = identifier;
            return this;
        }

        /**
         * Sets the processor
         *
         * @param processor that serializes the dump data
         * @return builder
         */
        public Builder setProcessor(Processor processor)
        {
            this.processor = processor;
            return this;
        }

        /**
         * Sets the requestor
         *
         * @param requestor sends the http request
         * @return builder
         */
        public Builder setRequestor(Requestor<byte[]> requestor)
        {
            this.requestor = requestor;
            return this;
        }

        /**
         * Sets the storage
         *
         * @param storage that holds the events
         * @return builder
         */
        public Builder setStorage(Storage storage)
        {
            this.storage = storage;
            return this;
        }

        /**
         * Sets the exception handler
         *
         * @param exceptionHandler handler that catches crashes
         * @return builder
         */
        public Builder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler exceptionHandler)
        {
            this.exceptionHandler = exceptionHandler;
            return this;
        }
    }

}
