/*
 * Runs network requests handed to it as parcelable extras on one background thread, resending
 * failed ones later with growing delays. buildIntent packs a request under the callbacks action;
 * onStartCommand records the start id and posts a message carrying the request and that id to
 * RequestHandler, whose handleMessage executes it and then, unless a resend was queued, drops the
 * id. The service stops itself once no recorded ids remain, and the lock guards the id set and
 * last start id shared by the main and worker threads.
 */
package com.privito.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.network.NetworkException2;
import com.privito.sdk.network.NetworkRequest;
import com.privito.sdk.network.executor.RequestExecutor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A service that makes network requests for callbacks to the server.
 */
public class CallbackService extends Service {
    /**
     * Set in onCreate only when the worker thread yields a looper; while it is null,
     * onStartCommand posts nothing.
     */
    private volatile RequestHandler handler;
    private volatile Looper looper;
    private final Object lock = new Object();
    /**
     * Start ids whose messages are still queued, running or waiting for a resend; set to null in
     * onDestroy so later finishRequest calls do nothing.
     */
    private volatile Set<Integer> callbackIds;
    /**
     * Newest start id seen, handed to stopSelf when the id set empties.
     */
    private volatile int lastStartId;

    public static Intent buildIntent(@NonNull final Context context, final Parcelable callback) {
        return new Intent(context, CallbackService.class)
                .setAction("com.privito.sdk.action.CALLBACKS")
                .putExtra("com.privito.sdk.extra.REQUEST", callback);
    }

    /**
     * Check if the service is available. When publishing an application you must add this service to AndroidManifest.xml.
     *
     * @param context Context used to get a {@link android.content.pm.PackageManager}.
     * @return true if this service is available in the package.
     * @throws InvalidConfigurationException if this service is not found in AndroidManifest.xml.
     */
    public static boolean checkIfServiceAvailable(@NonNull final Context context) throws InvalidConfigurationException {
        // A missing, unresolved or disabled service entry all lead to the exception, so this
        // method never returns false.
        final ResolveInfo resolveInfo = context.getPackageManager().resolveService(new Intent(context, CallbackService.class), 0);
        if (resolveInfo != null && resolveInfo.serviceInfo != null && resolveInfo.serviceInfo.enabled) {
            return true;
        } else {
            throw new InvalidConfigurationException("You must add " + CallbackService.class.getSimpleName() + " in your manifest.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        callbackIds = new HashSet<>();
        final HandlerThread thread = new HandlerThread("Privito_CallbackService");
        thread.start();
        final Looper looper = thread.getLooper();
        // HandlerThread.getLooper returns null if the thread is no longer alive.
        if (looper != null) {
            handler = new RequestHandler(looper, new RequestExecutor());
            this.looper = looper;
        }
    }

    @Nullable
    @Override
    public final IBinder onBind(final Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        if (looper != null) {
            // Quitting discards pending messages, including delayed resends, and ends the worker
            // thread.
            looper.quit();
        }
        synchronized (lock) {
            callbackIds = null;
            lastStartId = 0;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        synchronized (lock) {
            // Null after onDestroy, in which case the id is not tracked.
            if (callbackIds != null) {
                callbackIds.add(startId);
            }
            lastStartId = startId;
        }
        final RequestHandler handler = this.handler;
        if (handler != null) {
            final Message message = handler.obtainMessage();
            message.arg1 = startId;
            // Any other action or a null intent still posts a message with a null request, so
            // handleMessage returns at once and its finally block releases this start id.
            if (intent != null && "com.privito.sdk.action.CALLBACKS".equals(intent.getAction())) {
                message.obj = intent.getParcelableExtra("com.privito.sdk.extra.REQUEST");
            } else {
                message.obj = null;
            }
            handler.sendMessage(message);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean stopService(final Intent name) {
        // Only this action clears every queued and delayed message on the worker, including
        // pending resends, before stopping.
        if (name != null && "com.privito.sdk.action.REMOVE_MESSAGES".equals(name.getAction())) {
            final RequestHandler handler = this.handler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
        return super.stopService(name);
    }

    final class RequestHandler extends Handler {
        private CallbackService service = CallbackService.this;
        private final RequestExecutor executor;

        private RequestHandler(final Looper looper, final RequestExecutor executor) {
            super(looper);
            this.executor = executor;
        }

        @Override
        public final void handleMessage(final Message msg) {
            // True only when a resend was queued, so the start id stays recorded until that resend
            // completes.
            boolean needToCancel = false;
            NetworkRequest request = null;
            try {
                request = (NetworkRequest) msg.obj;
                if (request == null) {
                    return;
                }
                // attempts is 0 on the first send and grows by one per scheduled resend.
                if (request.attempts > 0) {
                    Logger.debug(request.attempts + " attempt to resend request");
                }
                request.execute(service, executor);
            } catch (NetworkException2 networkException) {
                // Caught before IOException, so this type is logged and never resent.
                Logger.error(networkException.getMessage());
            } catch (IOException networkError) {
                Logger.error("Failed to send network request", networkError);
                // Exponential backoff: 1s, 2s, 4s, ... up to one hour
                final long delay = (long) (1000.0 * Math.pow(2, request.attempts));
                Logger.debug("Next attempt will be in " + delay / 1000 + " seconds");
                // Trace: attempts 0 waits 1000 ms; attempts 11 waits 2048000 ms and is resent;
                // attempts 12 gives 4096000 ms, over the limit, so the request is dropped and its
                // id finished, capping a request at 12 resends.
                if (delay <= 3600000L) {
                    needToCancel = true;
                    // The same request object becomes the new message's obj, so the count carries
                    // over to the next try.
                    request.attempts++;
                    final Message message = obtainMessage();
                    // Keeps the original start id so the eventual finish releases the id that was
                    // recorded.
                    message.arg1 = msg.arg1;
                    message.obj = request;
                    sendMessageDelayed(message, delay);
                }
            } finally {
                if (!needToCancel) {
                    finishRequest(msg.arg1);
                }
            }
        }

        private void finishRequest(final int startId) {
            synchronized (service.lock) {
                final Set<Integer> ids = service.callbackIds;
                if (ids != null) {
                    ids.remove(startId);
                    if (ids.isEmpty()) {
                        // stopSelf(int) stops the service only if the id matches its most recent
                        // start, so a start that arrives after lastStartId was read keeps it
                        // running.
                        service.stopSelf(service.lastStartId);
                    }
                }

            }
        }
    }
}
