package com.privito.sdk.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.privito.sdk.vast.activity.VASTActivity;
import com.privito.sdk.vast.domain.CompanionAdPicker;
import com.privito.sdk.vast.domain.IconPicker;
import com.privito.sdk.vast.domain.MediaPicker;
import com.privito.sdk.vast.domain.ParserException;
import com.privito.sdk.vast.domain.Vast;
import com.privito.sdk.vast.domain.VastException;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.util.VASTLog;

import java.io.IOException;

/**
 * VASTPlayer is a handler class for the presentation of VAST video ads.
 * It is responsible for parsing the VAST XML into a VastModel object.
 * VASTPlayer does not have a View component. It needs an Activity context and
 * reports important events to a VASTPlayerListener.
 */
public class VASTPlayer {

    public static final String VAST_PLAYER_EVENTS = "vast_player_events";

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_XML_OPEN_OR_READ = 2;
    public static final int ERROR_XML_PARSE = 3;
    public static final int ERROR_SCHEMA_VALIDATION = 4;
    public static final int ERROR_POST_VALIDATION = 5;
    public static final int ERROR_EXCEEDED_WRAPPER_LIMIT = 6;
    public static final int ERROR_VIDEO_PLAYBACK = 7;
    public static final int ERROR_VIDEO_LOAD = 8;
    public static final int ERROR_VIDEO_OPEN_OR_READ = 9;

    private final Context context;
    private final VASTPlayerListener listener;
    private final boolean skippable;

    VastModel vastModel;

    public VASTPlayer(Context context, boolean skippable, VASTPlayerListener listener) {
        this.context = context;
        this.listener = listener;
        this.skippable = skippable;

        // The receiver is registered against the given context and never unregistered here.
        LocalBroadcastManager.getInstance(context).registerReceiver(new VASTPlayerReceiver(listener),
                new IntentFilter(VAST_PLAYER_EVENTS));
    }

    /**
     * The context must be an Activity; any other Context fails the cast when a listener is set.
     */
    final void sendReady() {
        VASTLog.d("VASTPlayer", "sendReady");
        if (listener != null) {
            // deliver on the UI thread
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.vastReady();
                }
            });
        }
    }

    final void sendError(final int errorCode) {
        VASTLog.d("VASTPlayer", "sendError[" + errorCode + "]");
        if (listener != null) {
            // deliver on the UI thread
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    listener.vastError(errorCode);
                }
            });
        }
    }

    /**
     * Play starts VAST presentation by launching another Activity.
     * It uses the VastModel prepared in prepareVastModel, which is necessary for
     * the proper VAST Activity construction.
     */
    public void play() {
        VASTLog.d("VASTPlayer", "play");
        if (vastModel == null) {
            // Play before a model is ready, or after a failed prepare, reports
            // ERROR_VIDEO_OPEN_OR_READ.
            sendError(ERROR_VIDEO_OPEN_OR_READ);
        } else if (!android.support.v4.os.a.a(context)) {
            sendError(ERROR_NO_NETWORK);
        } else {
            if (listener != null) {
                // vastShow is sent on the calling thread, before the activity starts.
                listener.vastShow();
            }
            Intent vastIntent = VASTActivity.newIntent(context, vastModel, skippable);
            context.startActivity(vastIntent);
        }
    }

    /**
     * Parses the VAST Ad XML on a background thread and prepares the
     * VastModel, which holds all the Ad resources.
     *
     * @param data the VAST Ad XML data
     */
    public void prepareVastModel(final String data) {
        VASTLog.v("VASTPlayer", "loadVideoWithData" + System.getProperty("line.separator") + data);
        // Cleared at once, so play called during parsing fails instead of using the old model.
        vastModel = null;

        if (!android.support.v4.os.a.a(context)) {
            sendError(ERROR_NO_NETWORK);
            return;
        }
        // Parsing runs on a new raw thread each call, so overlapping calls race to set vastModel,
        // and the last to finish wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Vast vast = Vast.process(data);
                    vastModel = VastModel.Processor.prepare(vast,
                            new MediaPicker(context),
                            new IconPicker(),
                            new CompanionAdPicker(context));
                    // vastModel is not volatile; play on another thread relies on the listener
                    // round-trip to see it.
                    sendReady();
                } catch (VastException xmlErr) {
                    VASTLog.e(xmlErr.getMessage(), xmlErr);
                    sendError(ERROR_SCHEMA_VALIDATION);
                } catch (ParserException parseErr) {
                    VASTLog.e(parseErr.getMessage(), parseErr);
                    sendError(ERROR_XML_PARSE);
                } catch (IOException fileErr) {
                    VASTLog.e(fileErr.getMessage(), fileErr);
                    sendError(ERROR_VIDEO_OPEN_OR_READ);
                }
            }
        }).start();
    }

    /**
     * VASTPlayerListener is the listener class for the VASTPlayer's
     * delegate callbacks
     *
     */
    public interface VASTPlayerListener {

        /**
         * vastReady notifies that VASTPlayer is ready to play
         */
        void vastReady();

        /**
         * vastError notifies that VASTPlayer encountered error with specific @errorCode
         *
         * @param errorCode represents error codes specified in VASTPlayer class.
         */
        void vastError(int errorCode);

        /**
         * vastShow notifies that VASTPlayer has been shown
         */
        void vastShow();

        /**
         * vastDismiss notifies that VASTPlayer has been dismissed
         */
        void vastDismiss();

        /**
         * vastClick notifies that VASTPlayer has been clicked.
         */
        void vastClick();

        /**
         * vastComplete notifies that VASTPlayer has completed playing the video.
         */
        void vastComplete();

        /**
         * vastClose notifies that VASTPlayer has been closed.
         */
        void vastClose();
    }
}
