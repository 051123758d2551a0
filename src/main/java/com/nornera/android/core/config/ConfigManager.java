package com.nornera.android.core.config;

import android.content.Context;

import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.data.remote.DataRequestor;
import com.nornera.android.core.data.remote.SerializedData;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ThreadPool;

/**
 * ConfigManager is the facade that should be used by anyone that needs to start cyclic requests to a server.
 * It delegates the management of the timing dynamics to a {@link Reloader} object, and provides the requesting
 * mechanism by abstracting an {@link ConfigHandler} to provide the required data to send to the server and a way
 * to process the data returned.
 */
public class ConfigManager
{

    // Constants
    private static final String TAG = Logger.makeTag(ConfigManager.class);

    // Components
    private Reloader reloader;
    private DataRequestor requestor;

    /**
     * Creates a ConfigManager.
     * @param context the application context
     * @param errorHandlerManager the {@link ErrorHandlerManager} that compositions of this class should feed from,
     *                            delegating any exception threw.
     */
    public ConfigManager(Context context, ErrorHandlerManager errorHandlerManager)
    {
        // The requestor is built here and shared by every reload cycle started by this manager;
        // the reloader is created lazily in start.
        this.requestor = new com.nornera.android.core.data.remote.DataRequestor(context, errorHandlerManager);
    }

    /**
     * Creates a ConfigManager with a previous configured DataRequestor.
     * @param dataRequestor a custom {@link DataRequestor} that should be used to make requests.
     */
    public ConfigManager(DataRequestor dataRequestor)
    {
        this.requestor = dataRequestor;
    }

    /**
     * Reset the general state of the object. It calls the finish method of the {@link Reloader} object to shutdown
     * any running task.
     */
    public void reset()
    {
        // Calling reset twice, or before start, does nothing; after it, start may create a fresh
        // reloader.
        if (reloader != null)
        {
            reloader.finish();
            // Cleared so the next start builds a new reloader instead of returning false.
            reloader = null;
        }
    }

    /**
     * Start the timer responsible for dispatching the requests.
     * @param context the application context.
     * @param method the method (HTTP verb) that should be used to make the request
     * @param handler the handler responsible for providing the data to send and processing the response
     * @param listener the listener that should receive notifications from what is happening at the manager level
     * @return a {@link  boolean} indicating if the worker was started
     */
    public boolean start(final Context context, final RestfulMethod method, final ConfigHandler handler, final RequestListener<ConfigurationModel>
            listener)
    {
        // Only one reloader per manager: a second start call while one exists returns false and
        // leaves the first running.
        if (reloader == null)
        {
            // The handler's unique name is the key prefix for the persisted last-run time, so two
            // handlers sharing a name would share one schedule.
            reloader = new CyclicReloader(context, ConfigurationModel.DEFAULT_SELF_UPDATE_TIME, handler.getUniqueName(),
                    new ReloaderListener()
                    {
                        @Override
                        public void onError(Throwable error)
                        {
                            handler.onError(error, listener);
                        }

                        @Override
                        public void onTimeToReload()
                        {
                            // The reload callback runs on the scheduler thread; building the
                            // request data and sending it is moved to a background thread so the
                            // scheduler is not held up.
                            ThreadPool.executeInBackground(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    SerializedData data = handler.generateRequestData(context, listener);
                                    requestor.sendRequestWithData(data, method, new RequestListener<byte[]>()
                                    {
                                        public void processData(byte[] data)
                                        {
                                            handler.processReceivedData(context, data, listener);
                                        }

                                        @Override
                                        public void onRequestFailed(NorneRaException error)
                                        {
                                            // The listener may be null; failures are then dropped
                                            // silently here, while processing still goes through
                                            // the handler.
                                            if (listener != null)
                                            {
                                                listener.onRequestFailed(error);
                                            }
                                        }

                                        @Override
                                        public void onRequestFinished(Object obj)
                                        {
                                            // The requestor is expected to deliver the response
                                            // body as a byte array; any other type fails this cast
                                            // with a ClassCastException.
                                            processData((byte[]) obj);
                                        }

                                    });
                                }
                            });
                        }
                    });

            // The reloader is assigned before start so a reset racing with start can still find
            // and finish it.
            reloader.start();
            return true;
        }
        return false;
    }

}
