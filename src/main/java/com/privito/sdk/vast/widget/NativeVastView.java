/*
 * Plays a VAST model's video inline. It stacks a texture surface, a transparent click overlay, an
 * initially hidden end card and a loading view, and sends surface, player, end-card and visibility
 * callbacks into one PlaybackController. setVast picks the video source from the media's cache
 * status: the stream URL, a cached file, or a wait for a loading event that later supplies the
 * file. Once the video is prepared, a visibility tracker pauses playback when the view leaves view
 * and resumes it when it returns. Fullscreen moves this view from its parent into the window
 * content and back.
 */
package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.privito.sdk.vast.EventManager;
import com.privito.sdk.vast.VastMediaLoadingEventSubscriber;
import com.privito.sdk.vast.domain.CacheStatus;
import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.widget.tracking.VastVisibilityOptions;
import com.privito.sdk.vast.widget.tracking.VisibilityTracker2;
import com.mobile.bizo.tattoo.two.R;

import java.io.File;
import java.io.IOException;

public class NativeVastView extends RelativeLayout implements TextureView.SurfaceTextureListener, PlayerTextureView.PlayerListener, EndCardView.EndCardListener, VisibilityTracker2.VisibilityListener {


    /**
     * Captured from the parent on the first fullscreen entry and used to put the view back on
     * exit.
     */
    private ViewGroup parentContainer;
    /**
     * Saved when entering fullscreen and reapplied when the view is re-added to parentContainer.
     */
    private ViewGroup.LayoutParams originalLayoutParams;
    private final PlayerTextureView surfaceView;
    private final LoadingView loadingView;
    private final RelativeLayout overlayView;
    private final EndCardView endCardView;
    private final PlaybackController playbackController;
    private Listener listener;
    private Uri videoUri;

    private int videoWidth;
    private int videoHeight;
    /**
     * Starts true, matching the mute that setVideoUri applies; onMuteClicked updates it, and
     * leaving fullscreen restores audio from it.
     */
    private boolean muted = true;
    private boolean fullscreen;
    @Nullable
    private VisibilityTracker2 visibilityTracker;
    /**
     * Records whether the player was running when pausePlayback ran, so resumePlayback restarts
     * progress only for a video that had been playing.
     */
    private boolean wasPlaying;
    private boolean paused;
    /**
     * Set by onVideoStarted. If the player is playing while this is still false, resumePlayback
     * calls onVideoStarted itself.
     */
    private boolean started;

    public interface Listener {
        void onStarted();

        void onCompleted();

        void onError();

        void onClick();
    }

    public NativeVastView(Context context) {
        super(context);

        setId(R.id.amp_vast_native_view);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.BLACK);

        surfaceView = new PlayerTextureView(context);
        surfaceView.setId(R.id.amp_vast_surface);
        surfaceView.setListener(this);
        surfaceView.setSurfaceTextureListener(this);
        LayoutParams layoutParams = new LayoutParamsBuilder()
                .height(-1).width(-1).build();
        addView(surfaceView, layoutParams);

        overlayView = new RelativeLayout(context);
        overlayView.setId(R.id.amp_vast_overlay_view);
        overlayView.setBackgroundColor(0);
        layoutParams = new LayoutParamsBuilder()
                .height(-1).width(-1).build();
        addView(overlayView, layoutParams);

        endCardView = new EndCardView(context);
        endCardView.setListener(this);
        endCardView.setVisibility(INVISIBLE);
        layoutParams = new LayoutParamsBuilder()
                .width(-1).height(-2).addRule(12).build();
        addView(endCardView, layoutParams);

        loadingView = new LoadingView(context);
        layoutParams = new LayoutParamsBuilder()
                .width(-2).height(-2).addRule(13).build();
        addView(loadingView, layoutParams);

        playbackController = new PlaybackController();
    }

    public void onResume() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
        resumePlayback();
    }

    public void onPause() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
        }
        pausePlayback();
    }

    /**
     * The paused flag turns repeated calls into no-ops, so wasPlaying is captured once per pause
     * and is not overwritten by a later call that sees the player already paused.
     */
    private void pausePlayback() {
        if (!this.paused) {
            this.paused = true;
            if (this.surfaceView.isReady()) {
                this.wasPlaying = this.surfaceView.isPlaying();
                if (this.wasPlaying) {
                    this.surfaceView.pause();
                }
            }
            this.playbackController.stopProgress();
        }
    }

    /**
     * Progress restarts only when the paused flag was set, the video had been playing, and
     * completeIfNearEnd returns true.
     */
    private void resumePlayback() {
        if (!this.started && this.surfaceView.isPlaying()) {
            onVideoStarted();
        }
        if (this.paused) {
            this.paused = false;
            if (this.wasPlaying && this.surfaceView.completeIfNearEnd()) {
                this.playbackController.startProgress();
            }
        }
    }

    public void setListener(Listener listener2) {
        listener = listener2;
    }

    /**
     * Resets wasPlaying and binds the controller before a source is chosen. The overlay click
     * shows the end card only once the surface is available and the player reports a positive
     * duration.
     */
    public void setVast(VastModel vast) {
        this.wasPlaying = false;
        this.playbackController.bind(vast);
        this.overlayView.setOnClickListener(new OnClickListener() {
            public final void onClick(View v) {
                if (NativeVastView.this.surfaceView.isAvailable() && NativeVastView.this.surfaceView.mediaPlayer != null && NativeVastView.this.surfaceView.getDuration() > 0) {
                    NativeVastView.this.endCardView.setVisibility(VISIBLE);
                    NativeVastView.this.endCardView.show();
                }
            }
        });
        // Without media, the surface and loading view are hidden and no source is set.
        if (!vast.hasMedia()) {
            this.surfaceView.setVisibility(GONE);
            this.loadingView.setVisibility(GONE);
        } else if (vast.mediaModel != null) {
            CacheStatus cacheStatus = vast.mediaModel.cacheStatus;
            switch (cacheStatus.status) {
                case STREAMING:
                    setVideoUri(Uri.parse(vast.mediaModel.mediaUrl));
                    return;
                case LOADED:
                    if (TextUtils.isEmpty(cacheStatus.url)) {
                        // A loaded status must carry the cached file path; an empty one throws
                        // instead of leaving the view blank.
                        throw new IllegalStateException("Cache url is empty for status LOADED");
                    }
                    setVideoUri(Uri.fromFile(new File(cacheStatus.url)));
                    return;
                case IS_LOADING:
                    this.loadingView.setVisibility(VISIBLE);
                    String url = vast.mediaModel.mediaUrl;
                    // The subscriber is keyed by the media URL. MediaLoadingListener later
                    // unsubscribes it and either plays the cached file or reports an error.
                    VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(url);
                    subscriber.setListener(new MediaLoadingListener(this, subscriber));
                    EventManager.getInstance().subscribe(subscriber, VastMediaLoadingEventSubscriber.getEventActions());
                    return;
                case ERROR:
                    this.playbackController.stop();
                    if (this.listener != null) {
                        this.listener.onError();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Every new source starts muted. On IOException, videoUri is cleared so the surface callbacks
     * do not retry the failed source, and the error is reported.
     */
    void setVideoUri(Uri uri) {
        try {
            videoUri = uri;
            surfaceView.setVideoUri(videoUri);
            surfaceView.mute();
        } catch (IOException ignored) {
            videoUri = null;
            onError();
        }
    }

    public void onVideoPrepare() {
        loadingView.setVisibility(VISIBLE);
        // Progress restarts only if play was requested before preparation and completeIfNearEnd
        // returns true.
        if (surfaceView.isPlayRequested () && surfaceView.completeIfNearEnd()) {
            playbackController.startProgress();
        }
    }

    /**
     * Any earlier tracker is stopped before being replaced, so two trackers never drive pause and
     * resume together. A missing content size is stored as 0, which makes resize skip its work.
     */
    public void onVideoPrepared() {
        loadingView.setVisibility(GONE);
        endCardView.show();
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
        visibilityTracker = new VisibilityTracker2(this, VastVisibilityOptions.getInstance().threshold);
        visibilityTracker.setListener(this);
        videoHeight = (surfaceView.getContentHeight() == null) ? 0 :
                surfaceView.getContentHeight();
        videoWidth = (surfaceView.getContentWidth() == null) ? 0 :
                surfaceView.getContentWidth();
        surfaceView.refreshLayout();
    }

    public void onVideoStarted() {
        started = true;
        playbackController.onStarted();
        playbackController.startProgress();
        if (listener != null) {
            listener.onStarted();
        }
    }

    /**
     * A source set while no player existed is loaded now that the surface is usable.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i2) {
        if (videoUri != null && surfaceView.mediaPlayer == null) {
            setVideoUri(videoUri);
        }
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
    }

    /**
     * Retries the stored source when no player exists, and reports an error when there is neither
     * a source nor a player. Returning false tells TextureView not to release the SurfaceTexture
     * itself.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (videoUri != null && surfaceView.mediaPlayer == null) {
            setVideoUri(videoUri);
        } else if (listener != null && surfaceView.mediaPlayer == null) {
            listener.onError();
        }
        return false;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public void onError() {
        playbackController.stop();
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Entering fullscreen detaches the view from its inline parent and adds it to the window
     * content at full size. It also unmutes and stops the visibility tracker from pausing
     * playback. Leaving fullscreen removes the view from the content and re-adds it with the saved
     * layout params, but only if the saved parent is still attached.
     */
    public void onFullscreenClicked() {
        if (!fullscreen) {
            fullscreen = true;
            View content = getRootView().findViewById(android.R.id.content);
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                if (parentContainer == null) {
                    parentContainer = (ViewGroup) parent;
                }
                surfaceView.setDetachedByFullscreen(true);
                originalLayoutParams = getLayoutParams();
                int width = originalLayoutParams.width;
                int height = originalLayoutParams.height;
                parentContainer.removeView(this);
            }
            if (content instanceof ViewGroup) {
                setBackgroundColor(getResources().getColor(R.color.amp_vast_fullscreen_background));
                ((ViewGroup) content).addView(this, new ViewGroup.LayoutParams(-1, -1));
                resize();
            }
            if (visibilityTracker != null) {
                visibilityTracker.setListener(null);
            }
            surfaceView.unmute();
            endCardView.applyFullscreen();
            endCardView.clearOverlay();
            return;
        }
        fullscreen = false;
        ViewParent parent2 = getParent();
        boolean isParentRestored = false;
        if (parent2 instanceof ViewGroup) {
            if (parentContainer != null && parentContainer.getParent() != null) {
                surfaceView.setDetachedByFullscreen(true);
                isParentRestored = true;
            }
            ViewGroup currentParent = (ViewGroup) parent2;
            setBackgroundColor(0);
            currentParent.removeView(this);
            if (isParentRestored) {
                parentContainer.addView(this);
                setLayoutParams(originalLayoutParams);
            }
        }
        // Entering fullscreen always unmuted, so leaving it restores audio and end-card layout
        // from the last mute choice.
        if (muted) {
            surfaceView.mute();
            endCardView.applyCompact();
        } else {
            surfaceView.unmute();
            endCardView.applyFullscreen();
        }
        endCardView.applyInline();
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
    }

    public void onVisibilityChanged(View view, boolean visible) {
        if (visible) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * The controller's completion and the listener callback fire only when the surface has a video
     * size.
     */
    public void onPlaybackCompleted() {
        this.playbackController.stopProgress();
        this.loadingView.setVisibility(GONE);
        this.endCardView.hide();
        if (!this.surfaceView.hasNoVideoSize) {
            this.playbackController.onCompleted();
            if (this.listener != null) {
                this.listener.onCompleted();
            }
        }
    }

    public void onReplayClicked() {
        surfaceView.start();
        endCardView.show();
        endCardView.reset();
        playbackController.startProgress();
    }

    public void onMuteClicked(boolean isMuted) {
        if (isMuted) {
            surfaceView.mute();
        } else {
            surfaceView.unmute();
        }
        muted = isMuted;
    }

    public void onMediaPlayerCreated(VideoPlayer mediaPlayer2) {
        playbackController.attachPlayer(mediaPlayer2);
    }

    /**
     * Stops and releases the player and drops the listener; controller teardown happens in
     * destroy.
     */
    public void clear() {
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
        visibilityTracker = null;
        if (this.surfaceView.mediaPlayer != null) {
            this.surfaceView.mediaPlayer.stop();
            this.surfaceView.mediaPlayer.release();
        }
        listener = null;
    }

    public void destroy() {
        if (!this.surfaceView.hasNoVideoSize) {
            this.playbackController.cancelAll();
            this.playbackController.stopTracking();
            this.playbackController.clearListeners();
        }
        if (this.visibilityTracker != null) {
            this.visibilityTracker.stop();
        }
    }

    /**
     * Fits the video inside the parent while keeping its aspect ratio. For example, a 1920x1080
     * video (ratio 1.78) in a 1080x1920 parent (ratio 0.5625) is wider, so height becomes
     * 1080/1.78 = 607 and width stays 1080. Layout params change only when the size differs.
     */
    public void resize() {
        if (videoHeight > 0 && videoWidth > 0) {
            View parent = (View) getParent();
            if (parent != null) {
                float videoAspectRatio = (float) videoWidth / videoHeight;
                int width = parent.getWidth();
                int height = parent.getHeight();
                if (videoAspectRatio > (float) width / height) {
                    height = (int) (width / videoAspectRatio);
                } else {
                    width = (int) (height * videoAspectRatio);
                }
                RelativeLayout.LayoutParams currentParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                if (currentParams.width != width || currentParams.height != height) {
                    currentParams.width = width;
                    currentParams.height = height;
                    currentParams.addRule(13);
                    surfaceView.setLayoutParams(currentParams);
                    surfaceView.setScaleType(ScalableTextureView.ScaleType.CENTER_CROP);
                    surfaceView.refreshLayout();
                }
            }
        }
    }

    /**
     * Applies only inline: a 16:9 size comes from the width, capped by the available height. Width
     * 1080 gives height 607; if only 500 is available, height stays 500 and width becomes 888.
     * Layout params are rewritten only when either side moves by 2 or more pixels, so rounding
     * alone does not trigger a relayout.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!fullscreen) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // When the width mode is not this value, the measured width is used instead of the
            // spec size, capped by the spec size when the mode is Integer.MIN_VALUE.
            if (widthSpecMode != 1073741824) {
                widthSpecSize = (widthSpecMode == Integer.MIN_VALUE) ? Math.min(widthSpecSize, width) : width;
            }
            // keep a 16:9 aspect ratio within the available space
            int h = (int) (widthSpecSize * 0.5625f);
            if (heightSpecSize < h) {
                widthSpecSize = (int) (heightSpecSize * 1.7777778f);
            } else {
                heightSpecSize = h;
            }
            if (Math.abs(heightSpecSize - height) >= 2 || Math.abs(widthSpecSize - width) >= 2) {
                getLayoutParams().width = widthSpecSize;
                getLayoutParams().height = heightSpecSize;
            }
            setMeasuredDimension(widthSpecSize, heightSpecSize);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Keeps the view and its own subscriber, so each outcome unsubscribes that subscriber before
     * playing the cached file or reporting the error.
     */
    static final class MediaLoadingListener implements VastMediaLoadingEventSubscriber.Listener {
        private NativeVastView view;
        private VastMediaLoadingEventSubscriber subscriber;

        MediaLoadingListener(NativeVastView view, VastMediaLoadingEventSubscriber subscriber) {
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
}
