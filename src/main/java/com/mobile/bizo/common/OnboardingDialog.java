/*
 * Shows a full-screen, non-cancelable onboarding pager of image and optional looping video pages,
 * and calls a callback when Next is pressed on the last page. The dialog builds its RecyclerView
 * lazily in show(), and a snap scroll listener reports the current page to OnboardingAdapter. The
 * adapter tracks that position, keeps a map from position to bound holder, and keeps at most one
 * PlayerView tied to a player it built, held in currentVideo. Window focus and dialog start and
 * stop are passed to the adapter, which pauses, resumes or releases the current page's player in
 * response.
 */
package com.mobile.bizo.common;

import O0.f_2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.r_2;
import androidx.recyclerview.widget.v_2;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.mobile.bizo.widget.ButtonPairStyler;
import com.mobile.bizo.widget.RecyclerViewSnapScrollListener;
import com.mobile.bizo.widget.TextFitTextView;

import d1.l_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator2;

import u0.E_2;
import u0.G_2;
import u0.K_2;
import u0.L_2;
import u0.M_2;
import u0.h_2;
import u0.u_2;

public class OnboardingDialog extends Dialog {
	public interface OnboardingCallback {
		void onEndReached(OnboardingDialog onboarding);
	}

	/**
	 * One onboarding page as resource ids. A videoResId of 0 marks a page that shows only its
	 * image.
	 */
	public static class Page {
		final int imageResId;
		final int videoResId;
		final int titleResId;
		final int subtitleResId;

		public Page(int imageResId, int videoResId, int titleResId, int subtitleResId) {
			this.imageResId = imageResId;
			this.videoResId = videoResId;
			this.titleResId = titleResId;
			this.subtitleResId = subtitleResId;
		}

		public boolean hasVideo() {
			return videoResId != 0;
		}
	}

	protected static final String RECYCLER_LAYOUT_SAVE_KEY = "recyclerLayoutSave";
	protected static final String RECYCLER_POSITION_SAVE_KEY = "recyclerPositionSave";

	protected Page[] pages;
	protected Bundle savedInstanceState;

	protected RecyclerView recyclerView;
	protected OnboardingAdapter adapter;
	protected TextFitTextView nextTV;
	protected TextFitTextView backTV;

	protected OnboardingCallback callback;
	/**
	 * Starts false, so until the window first gains focus updateVideoCanPlay marks the adapter as
	 * paused by the app.
	 */
	protected boolean hasFocus;

	public OnboardingDialog(Context context, Page[] pages) {
		// The fullscreen theme makes the dialog cover the whole screen without a title bar.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.pages = pages;
	}

	@Override
	public void dismiss() {
		super.dismiss();

		// release adapter. Its call releasePlayer for each page view holder so on page where video was played its player
		// have to be released here too.
		if(recyclerView != null) {
			recyclerView.setAdapter(null);
		}
		if(adapter != null) {
			adapter.destroy();
			adapter = null;
		}
	}

	public OnboardingCallback getCallback() {
		return callback;
	}

	public int getLayoutId() {
		return R.layout.onboarding_dialog;
	}

	protected void initNextBackButtons(Bundle savedInstanceState) {
		nextTV = (TextFitTextView) findViewById(R.id.onboarding_next);
		nextTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On the last page Next ends the flow instead of scrolling, for example with 3
				// pages and position 2. Before the first snap notification the position is -1, so
				// Next scrolls toward page 0.
				if(adapter != null && adapter.getPosition() == adapter.getItemCount() - 1) {
					if(callback != null) {
						callback.onEndReached(OnboardingDialog.this);
					}
				} else {
					scrollToPageDiff(1);
				}
			}
		});

		backTV = (TextFitTextView) findViewById(R.id.onboarding_back);
		backTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollToPageDiff(-1);
			}
		});

		new ButtonPairStyler().style(nextTV, backTV);

		// Sets the initial Back visibility. While the adapter is still null this returns without
		// changes, and it runs again from the adapter callback once pages exist.
		updateNextBackButtons();
	}

	protected void initRecycler(Bundle savedInstanceState) {
		recyclerView = (RecyclerView) findViewById(R.id.onboarding_recycler);
		List<Page> items = new ArrayList<>(Arrays.asList(pages));
		Context context = getContext();
		adapter = new OnboardingAdapter(context, items);
		adapter.setCallback(new OnboardingAdapter.Callback() {
			@Override
			public void onPositionChanged(int position) {
				// The adapter calls this after every change of the snapped page, which keeps Back
				// visibility in step with scrolling.
				updateNextBackButtons();
			}
		});
		// Runs before the adapter is attached so that pausedByApp already matches the window focus
		// when the first holder binds.
		updateVideoCanPlay();

		recyclerView.setAdapter(adapter);

		// horizontal, not reversed
		LinearLayoutManager layoutManager = new LinearLayoutManager(0, false);
		recyclerView.setLayoutManager(layoutManager);

		Parcelable recyclerLayoutSave = null;
		int recyclerPositionSave = 0;
		if(savedInstanceState != null) {
			recyclerLayoutSave = savedInstanceState.getParcelable(RECYCLER_LAYOUT_SAVE_KEY);
			recyclerPositionSave = savedInstanceState.getInt(RECYCLER_POSITION_SAVE_KEY);
		}
		// A saved layout parcelable takes precedence over the saved position. With no saved state
		// the position is 0.
		if(recyclerLayoutSave != null) {
			layoutManager.A0(recyclerLayoutSave);
		} else {
			layoutManager.L0(recyclerPositionSave);
		}

		v_2 snapHelper = new r_2();
		snapHelper.a(recyclerView);

		RecyclerViewSnapScrollListener.OnSnapPositionChangeListener callback = new RecyclerViewSnapScrollListener.OnSnapPositionChangeListener() {
			@Override
			public void onSnapPositionChange(int position) {
				if(adapter != null) {
					// Every snap change goes through the adapter, which releases the previous
					// page's player and plays the new one.
					adapter.onPositionChanged(position, recyclerView);
				}
			}
		};
		RecyclerViewSnapScrollListener snapScrollListener = new RecyclerViewSnapScrollListener(snapHelper, RecyclerViewSnapScrollListener.Behavior.NOTIFY_ON_SCROLL, callback);
		recyclerView.l(snapScrollListener);

		CircleIndicator2 indicator = (CircleIndicator2) findViewById(R.id.onboarding_indicator);
		indicator.h(recyclerView, snapHelper);
	}

	public void onActivityStart() {
		if (adapter != null) {
			// resume() only acts once holders are bound. During the first show() this is reached
			// before initRecycler creates the adapter, so the null check skips it.
			adapter.resume();
		}
	}

	public void onActivityStop() {
		if (adapter != null) {
			adapter.stop();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		// Kept because the recycler is built later in show(), which consumes and then clears this
		// bundle.
		this.savedInstanceState = savedInstanceState;

		initNextBackButtons(savedInstanceState);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle result = super.onSaveInstanceState();

		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			result.putParcelable(RECYCLER_LAYOUT_SAVE_KEY, recyclerView.getLayoutManager().B0());
		}
		if (adapter != null) {
			result.putInt(RECYCLER_POSITION_SAVE_KEY, adapter.getPosition());
		}
		return result;
	}

	@Override
	protected void onStart() {
		// Runs before super.onStart(), so the adapter resumes its player before the base dialog's
		// start handling.
		onActivityStart();

		super.onStart();
	}

	@Override
	protected void onStop() {
		onActivityStop();

		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.hasFocus = hasFocus;
		updateVideoCanPlay();
	}

	protected void scrollToPageDiff(int pageDiff) {
		if(adapter == null) {
			return;
		}
		// The target is the current page plus pageDiff, for example page 0 and -1 giving -1. That
		// value, together with 0 and the last index, goes to Y2.a_2.r before scrolling.
		int newPage = adapter.getPosition() + pageDiff;
		newPage = Y2.a_2.r(newPage, 0, adapter.getItemCount() - 1);
		recyclerView.M1(newPage);
	}

	public void setCallback(OnboardingCallback callback) {
		this.callback = callback;
	}

	@Override
	public void show() {
		super.show();

		if(adapter == null) {
			// Runs on the first show and again after dismiss() has nulled the adapter. Clearing
			// the bundle afterwards means a later rebuild starts at page 0 instead of reapplying
			// old state.
			initRecycler(savedInstanceState);
			savedInstanceState = null;
		}
	}

	protected void updateNextBackButtons() {
		if(adapter == null || backTV == null) {
			return;
		}

		// INVISIBLE keeps the space of Back reserved, so the Next button does not shift. Back
		// hides on page 0 and also while the position is still -1.
		backTV.setVisibility(adapter.getPosition() > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	protected void updateVideoCanPlay() {
		if(adapter != null) {
			adapter.setPausedByApp(!hasFocus);
		}
	}

	/**
	 * Binds pages and manages one video player at a time. Playback requires that no pause flag
	 * blocks it and that the page is the current position.
	 */
	protected static class OnboardingAdapter extends RecyclerView.Adapter<RecyclerView.A_2> {
		protected static class PageHolder extends RecyclerView.A_2 {
			protected final ImageView imageView;
			protected final PlayerView playerView;
			protected final TextFitTextView titleTV;
			protected final TextFitTextView subtitleTV;

			PageHolder(View itemView) {
				super(itemView);

				imageView = (ImageView) itemView.findViewById(R.id.onboarding_page_image);
				playerView = (PlayerView) itemView.findViewById(R.id.onboarding_page_video);
				titleTV = (TextFitTextView) itemView.findViewById(R.id.onboarding_page_title);
				subtitleTV = (TextFitTextView) itemView.findViewById(R.id.onboarding_page_subtitle);
			}
		}

		public interface Callback {
			void onPositionChanged(int position);
		}

		protected Context context;
		protected List<Page> pages;

		/**
		 * -1 means no page has been reported as snapped yet, so onBindViewHolder starts no video
		 * until onPositionChanged runs.
		 */
		protected int position = -1;
		protected PlayerView currentVideo;
		/**
		 * Keyed by the position a holder was last bound to. Lookups by position return null for
		 * pages that are not currently bound.
		 */
		protected Map<Integer, PageHolder> holders;
		protected boolean pausedByUser;
		protected boolean pausedByApp;

		protected Callback callback;

		public OnboardingAdapter(Context context, List<Page> pages) {
			this.context = context;
			this.pages = pages;
			holders = new HashMap<>();
		}

		public void destroy() {
			// Copies the values first because destroyViewHolder removes entries from the map
			// during the loop, which would otherwise break iteration over the map itself.
			List<PageHolder> holders = new ArrayList<>(this.holders.values());
			for (PageHolder holder : holders) {
				destroyViewHolder(holder);
			}
			context = null;
			callback = null;
		}

		protected void destroyViewHolder(PageHolder holder) {
			// release view players resources
			releasePlayer(holder);
			// remove image so the memory will be cleaned
			holder.imageView.setImageResource(0);

			// remove holder
			int position = holder.getLayoutPosition();
			// Uses the holder's layout position as the key, which can differ from the key used
			// when the holder was bound.
			holders.remove(position);
		}

		public Callback getCallback() {
			return callback;
		}

		@Override
		public int getItemCount() {
			return pages.size();
		}

		@Override
		public int getItemViewType(int position) {
			// All pages use a single view type, so every holder is a PageHolder.
			return 0;
		}

		public int getPosition() {
			return position;
		}

		@Override
		public void onBindViewHolder(RecyclerView.A_2 holder, int position) {
			Page page = pages.get(position);

			PageHolder pageHolder = (PageHolder) holder;
			holders.put(position, pageHolder);

			pageHolder.imageView.setImageResource(page.imageResId);
			pageHolder.imageView.setVisibility(View.VISIBLE);

			pageHolder.titleTV.setText(page.titleResId);
			pageHolder.titleTV.setOutlineEnabled(true);
			pageHolder.subtitleTV.setText(page.subtitleResId);
			pageHolder.subtitleTV.setOutlineEnabled(true);

			pageHolder.playerView.setShutterBackgroundColor(Color.TRANSPARENT);
			pageHolder.playerView.setVisibility(View.VISIBLE);
			// Only the current page starts a player at bind time. Other pages show their image
			// until they become current.
			if(position == this.position) {
				playVideo(pageHolder, page, !pausedByApp);
			}
		}

		@Override
		public RecyclerView.A_2 onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			View view = layoutInflater.inflate(R.layout.onboarding_page, parent, false);
			return new PageHolder(view);
		}

		public void onPositionChanged(int position, RecyclerView recyclerView) {
			// The snap listener can report the same position repeatedly while scrolling, and this
			// early return skips those repeats.
			if(this.position == position) {
				return;
			}

			// release player from previous view holder
			PageHolder previousHolder = holders.get(this.position);
			if (previousHolder != null) {
				releasePlayer(previousHolder);
			}

			PageHolder holder = holders.get(position);
			// The previous page is released before the new one plays. If the new page is not bound
			// yet, onBindViewHolder starts it later because position is already updated.
			if (holder != null && position >= 0 && position < pages.size()) {
				Page page = pages.get(position);
				playVideo(holder, page, !pausedByApp);
			}

			this.position = position;

			if (callback != null) {
				callback.onPositionChanged(position);
			}
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.A_2 holder) {
			// Makes the still image visible again so a reattached page shows its image rather than
			// a stale video surface until playback is ready.
			showCover((PageHolder) holder);
			super.onViewDetachedFromWindow(holder);
		}

		@Override
		public void onViewRecycled(RecyclerView.A_2 holder) {
			super.onViewRecycled(holder);
			destroyViewHolder((PageHolder) holder);
		}

		protected void playVideo(PageHolder holder, Page page, boolean play) {
			if (context == null || !page.hasVideo()) {
				return;
			}

			// An existing player is reused rather than rebuilt. It only receives a true flag,
			// which also clears both pause flags; a false request leaves it untouched.
			if(holder.playerView.getPlayer() != null) {
				if (play) {
					holder.playerView.getPlayer().m(true);
					pausedByUser = false;
					pausedByApp = false;
				}
				return;
			}

			// resources from previous video must be freed
			if(currentVideo != null) {
				// Only one player is kept alive, so any player built for another page is released
				// before a new one is made.
				releasePlayer(currentVideo);
			}

			h_2.a_2 builder = new h_2.a_2();
			builder.b(new d1.h_2(true, 16));
			builder.c(500, 1000, 300, 300);
			builder.e(-1);
			builder.d(true);
			h_2 trackSelector = builder.a();

			L_2.b_2 playerBuilder = new L_2.b_2(context);
			playerBuilder.b(trackSelector);
			final L_2 player = playerBuilder.a();

			// The data source factory plus buildRawResourceUri lets the player read the video
			// bundled as a raw resource of the app.
			l_2 mediaDataSourceFactory = new l_2(context, "-");

			f_2 mediaSource = new f_2.b_2(mediaDataSourceFactory).a(RawResourceDataSource.buildRawResourceUri(page.videoResId));

			player.V(new f1.h_2() {
				@Override
				public void onRenderedFirstFrame() {
					player.g0(this);
				}

				@Override
				public void onSurfaceSizeChanged(int width, int height) {
				}

				@Override
				public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
				}
			});
			player.j(new G_2.a_2() {
				@Override
				public void onIsPlayingChanged(boolean isPlaying) {
				}

				@Override
				public void onLoadingChanged(boolean isLoading) {
				}

				@Override
				public void onPlaybackParametersChanged(E_2 playbackParameters) {
				}

				@Override
				public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
				}

				@Override
				public void onPlayerError(ExoPlaybackException error) {
					Log.e("test", "onboarding onPlayerError", error);
				}

				@Override
				public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
					// 3: ready to play
					if(playbackState == 3) {
						// The cover image is hidden only once the video is ready, which avoids a
						// blank frame between image and video.
						holder.imageView.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onPositionDiscontinuity(int reason) {
				}

				@Override
				public void onRepeatModeChanged(int repeatMode) {
				}

				@Override
				public void onSeekProcessed() {
				}

				@Override
				public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
				}

				@Override
				public void onTimelineChanged(M_2 timeline, int reason) {
					u_2.b(this, timeline, reason);
				}

				@Override
				@Deprecated
				public void onTimelineChanged(M_2 timeline, Object manifest, int reason) {
				}

				@Override
				public void onTracksChanged(TrackGroupArray trackGroups, a1.b_2 trackSelections) {
				}
			});
			holder.playerView.setResizeMode(0);
			holder.playerView.setPlayer(player);
			currentVideo = holder.playerView;

			// 2: repeat all
			player.t(2);
			player.j0(K_2.d);
			player.d0(mediaSource);

			player.m(play);
			if (play) {
				// pausedByApp is not changed here, unlike the reuse branch above.
				pausedByUser = false;
			}
		}

		protected void releasePlayer(PageHolder holder) {
			releasePlayer(holder.playerView);
		}

		/**
		 * After stop() the player has been released, so this rebuilds a player through playVideo.
		 * It plays only when neither pause flag is set, for example after focus loss the rebuilt
		 * player stays paused.
		 */
		public void resume() {
			PageHolder holder = holders.get(position);
			Page page = position >= 0 && position < pages.size() ? pages.get(position) : null;
			if(holder != null && page != null) {
				playVideo(holder, page, !pausedByUser && !pausedByApp);
			}
		}

		public void setCallback(Callback callback) {
			this.callback = callback;
		}

		public void setPausedByApp(boolean pausedByApp) {
			this.pausedByApp = pausedByApp;

			// A flag change affects only the current page's holder. Other bound pages pick up the
			// flag when they next become current.
			PageHolder holder = holders.get(position);
			if(holder != null) {
				if (pausedByApp) {
					G_2 player = holder.playerView.getPlayer();
					if (player != null) {
						player.m(false);
					}
				} else {
					Page page = position >= 0 && position < pages.size() ? pages.get(position) : null;
					if(page != null) {
						// Regaining focus passes !pausedByUser, so a user pause is kept while a
						// pause caused only by focus loss is lifted.
						playVideo(holder, page, !pausedByUser);
					}
				}
			}
		}

		public void showCover() {
			showCover(holders.get(position));
		}

		public void stop() {
			// Releases rather than pauses the player, so all of its resources are freed while the
			// dialog is stopped, and resume() builds a new one.
			PageHolder holder = holders.get(position);
			if (holder != null) {
				releasePlayer(holder);
			}
		}

		protected void releasePlayer(PlayerView playerView) {
			G_2 player = playerView.getPlayer();
			if (player != null) {
				player.release();
				playerView.setPlayer(null);
			}
			// Clearing currentVideo keeps playVideo from releasing a PlayerView that no longer
			// holds a player.
			if(currentVideo == playerView) {
				currentVideo = null;
			}
		}

		public void showCover(PageHolder holder) {
			// show cover
			if(holder != null) {
				holder.imageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
