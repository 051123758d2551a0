/*
 * Reports the outcome of caching one VAST media URL through EventManager. sendLoaded and sendError
 * publish a completion or error action whose extras carry the request URL. Each subscriber
 * instance, registered with getEventActions, forwards to its Listener only the events whose
 * request URL equals its own. Callbacks therefore arrive on EventManager's executor thread, not on
 * the caller's.
 */
package com.privito.sdk.vast;

import android.content.Context;
import android.os.Bundle;

import com.privito.sdk.vast.util.VASTLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VastMediaLoadingEventSubscriber implements EventSubscriber {

    private static final String ACTION_VAST_MEDIA_LOAD_ERROR = "com.privito.sdk.vast.action.media.load.error";
    private static final String ACTION_VAST_MEDIA_LOAD_COMPLETED = "com.privito.sdk.vast.action.media.load.complete";
    /**
     * The two actions a subscriber should be registered for with EventManager.subscribe; the list
     * is unmodifiable.
     */
    private static final List<String> ACTIONS = Collections.unmodifiableList(Arrays.asList(ACTION_VAST_MEDIA_LOAD_COMPLETED, ACTION_VAST_MEDIA_LOAD_ERROR));
    private static final String KEY_REQUEST_URL = "request_url";
    private static final String KEY_CACHE_URL = "cache_url";
    private static final String KEY_ERROR_MESSAGE = "error_message";

    private final String requestUrl;
    /**
     * Not final and may be set after subscribing; events that arrive while it is null are dropped,
     * not saved.
     */
    private Listener listener;

    public VastMediaLoadingEventSubscriber(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public static List<String> getEventActions() {
        return ACTIONS;
    }

    public static void sendError(Context context, String requestUrl, String errorMessage) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_REQUEST_URL, requestUrl);
        bundle.putString(KEY_ERROR_MESSAGE, errorMessage);
        EventManager.getInstance().publish(context, ACTION_VAST_MEDIA_LOAD_ERROR, bundle);
    }

    public static void sendLoaded(Context context, String requestUrl, String cacheUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_REQUEST_URL, requestUrl);
        bundle.putString(KEY_CACHE_URL, cacheUrl);
        EventManager.getInstance().publish(context, ACTION_VAST_MEDIA_LOAD_COMPLETED, bundle);
    }

    @Override
    public void onReceive(Context context, String action, Bundle extras) {
        // Guards against events published with a null action or null extras.
        if (action == null || extras == null) {
            VASTLog.d("VastMediaLoadingEventSubscriber received empty message");
            return;
        }

        String requestUrl = null;
        switch (action) {
            case ACTION_VAST_MEDIA_LOAD_ERROR: {
                if (listener != null) {
                    requestUrl = extras.getString(KEY_REQUEST_URL);
                    // Compared from this side, so extras without request_url simply do not match.
                    if (this.requestUrl.equals(requestUrl)) {
                        String errorMessage = extras.getString(KEY_ERROR_MESSAGE);
                        VASTLog.d("Vast media failed to cache. Request Url: " + requestUrl);
                        listener.onError(requestUrl, errorMessage);
                    }
                }
                break;
            }
            case ACTION_VAST_MEDIA_LOAD_COMPLETED: {
                if (listener != null) {
                    requestUrl = extras.getString(KEY_REQUEST_URL);
                    if (this.requestUrl.equals(requestUrl)) {
                        String cacheUrl = extras.getString(KEY_CACHE_URL);
                        VASTLog.d("Vast media cached. Cache Url: " + cacheUrl);
                        // A completion without a cache URL is reported as an error, so onLoaded
                        // only ever receives a non-null cacheUrl.
                        if (cacheUrl == null) {
                            VASTLog.d("Vast media cache url is null. Request Url: " + requestUrl);
                            listener.onError(requestUrl, "cache url is null");
                        } else {
                            listener.onLoaded(requestUrl, cacheUrl);
                        }
                    }
                }
                break;
            }
            default:
                // Reached only if this subscriber was registered for actions other than the two in
                // ACTIONS.
                VASTLog.d("VastMediaLoadingEventSubscriber Unknown action [" + action + "]");
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onLoaded(String requestUrl, String cacheUrl);

        void onError(String requestUrl, String errorMessage);
    }
}
