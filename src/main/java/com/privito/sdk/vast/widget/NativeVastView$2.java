package com.privito.sdk.vast.widget;

import android.net.Uri;

import com.privito.sdk.vast.EventManager;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;

import java.io.File;

/**
 * Bridges the cache-loading subscriber to the view, unsubscribing first so each subscription
 * delivers at most one result.
 */
final class NativeVastView$2 implements VastMediaLoadingEventSubscriber.Listener {
    private NativeVastView view;
    private VastMediaLoadingEventSubscriber subscriber;

    NativeVastView$2(NativeVastView view, VastMediaLoadingEventSubscriber subscriber) {
        this.view = view;
        this.subscriber = subscriber;
    }

    public final void onLoaded(String url, String filePath) {
        EventManager.getInstance().unsubscribe(subscriber);
        view.setVideoUri(Uri.fromFile(new File(filePath)));
    }

    public final void onError(String url, String errorMessage) {
        EventManager.getInstance().unsubscribe(subscriber);
        view.onError();
    }
}
