/*
 * Full-screen dialog fragment offering a subscription. It shows a looping video, up to three info
 * lines, a buy or manage button, a restore button, an optional cancel button, and a terms page
 * that swaps places with the main page. The hosting activity must implement ProDialogCallback;
 * onAttach casts it, and each button reports through it. The infos, the cancel flag, the price and
 * the terms-page state come from the constructor and are carried across recreation by
 * onSaveInstanceState and onCreate. The update methods re-read the pro status, and setAdsVisible
 * runs them again so the buttons follow a change in subscription.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProDialog extends BaseTattooFragment {
	/**
	 * Every callback receives this dialog instance, so a host can tell which dialog raised the
	 * event.
	 */
	public interface ProDialogCallback {
		void onClosed(ProDialog dialog);
		void onBuyClicked(ProDialog dialog);
		void onManageClicked(ProDialog dialog);
		void onRestoreClicked(ProDialog dialog);
	}
	
	protected static final String infosKey = "proDialogInfos";
	protected static final String cancelShowingKey = "proDialogSCancelhowing";
	protected static final String subscriptionPriceKey = "subscriptionPrice";
	protected static final String detailsShowingKey = "proDialogDetailsShowing";
	
	protected ProDialogCallback callback;
	protected Dialog dialog;
	
	protected ViewGroup mainLayout;
	protected ViewGroup tosLayout;
	protected TextView restoreButton;
	protected VideoView videoView;
	protected String[] infos;
	protected View buySeparator;
	protected TextFitTextView buyButton;
	protected TextFitButton cancelButton;
	protected TextFitTextView detailsText;
	protected boolean cancelShowing;
	protected boolean detailsShowing;
	protected String subscriptionPrice;
	
	/**
	 * When the framework recreates the fragment it uses this constructor, and the fields are then
	 * filled from the saved bundle in onCreate.
	 */
	public ProDialog() {/* keep this empty */}
	
	public ProDialog(String[] infos, boolean cancelShowing, String subscriptionPrice, boolean detailsShowing) {
		this.infos = infos;
		this.cancelShowing = cancelShowing;
		this.subscriptionPrice = subscriptionPrice;
		this.detailsShowing = detailsShowing;
	}
	
	@Override
	public void setAdsVisible(boolean visible, boolean animate) {
		// Each update method returns early if its view is still null, so this call is harmless
		// before onCreateView has run.
		super.setAdsVisible(visible, animate);
		
		updateRestoreButton();
		updateDetailsText();
		updateBuyButton();
		updateCancelButton();
	}
	
	/**
	 * Fills slots 2, 1 and 0 from infos. A slot with no message has its container and separator
	 * hidden; with two infos, info0 and info1 show text and info2's container and separator are
	 * GONE.
	 */
	protected void bindInfos(View viewLayout) {
		TextFitHelper tfh = new TextFitHelper();
		
		// Sets tev on right position or hides them if there is no enough messages
		if(infos.length >= 3) {
			TextFitTextView tev = (TextFitTextView)viewLayout.findViewById(AppResources.Ids.menu_pro_info2);
			tev.setText(infos[2]);
			tfh.add(tev);
		} else {
			ViewGroup infoLayout = (ViewGroup)viewLayout.findViewById(AppResources.Ids.menu_pro_info2_container);
			View separator = viewLayout.findViewById(AppResources.Ids.menu_pro_info2_separator);
			infoLayout.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		
		if(infos.length >= 2) {
			TextFitTextView tev = (TextFitTextView)viewLayout.findViewById(AppResources.Ids.menu_pro_info1);
			tev.setText(infos[1]);
			tfh.add(tev);
		} else {
			ViewGroup infoLayout = (ViewGroup)viewLayout.findViewById(AppResources.Ids.menu_pro_info1_container);
			View separator = viewLayout.findViewById(AppResources.Ids.menu_pro_info1_separator);
			infoLayout.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
		
		if(infos.length >= 1) {
			TextFitTextView tev = (TextFitTextView)viewLayout.findViewById(AppResources.Ids.menu_pro_info0);
			tev.setText(infos[0]);
			tfh.add(tev);
		} else {
			ViewGroup infoLayout = (ViewGroup)viewLayout.findViewById(AppResources.Ids.menu_pro_info0_container);
			View separator = viewLayout.findViewById(AppResources.Ids.menu_pro_info0_separator);
			infoLayout.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Points the VideoView at the raw resource menu_pro_video inside this app's package. It
	 * returns false only when this setup throws, in which case the error is logged.
	 */
	protected boolean initVideo(View viewLayout) {
		try {
			videoView.setVideoPath("android.resource://"+getContext().getApplicationInfo().packageName+"/raw/menu_pro_video");
			videoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so VideoView shows no error
					// dialog of its own and the screen stays usable without the video.
					return true;
				}
			});
			videoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Seeking back to the start and playing again on completion makes the video
					// loop.
					videoView.seekTo(0);
					videoView.start();
				}
			});
			
			return true;
		} catch(Exception e) {
			Log.e("ProDialog", "Playing video has failed", e);
			return false;
		}
	}

	public boolean isCancelShowing() {
		return cancelShowing;
	}
	
	public boolean isDetailsShowing() {
		// Derived from the live layout rather than the field, so it is false before onCreateView
		// has run and true only while the terms page is visible.
		return tosLayout != null && tosLayout.getVisibility() == View.VISIBLE;
	}
	
	protected boolean isPortrait() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	// Returns true if dialog is shown
	protected boolean isDialogShowing() {
		// Needs onCreateDialog to have run already; a fragment that is being removed counts as not
		// showing even if its dialog still is.
		return dialog.isShowing() && !isRemoving();
	}
	
	/**
	 * Back from the terms page returns to the main page; back from the main page closes the dialog
	 * and notifies the callback.
	 */
	protected void handleBack() {
		if(isDetailsShowing()) {
			showMain();
		} else {
			dismiss();
			notifyClosed();
		}
	}
	
	protected void notifyClosed() {
		if(callback != null) {
			callback.onClosed(this);
		}
	}
	
	protected void showDetails() {
		tosLayout.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the main layout's space, and the two layouts are always
		// toggled as a pair.
		mainLayout.setVisibility(View.INVISIBLE);
	}
	
	protected void showMain() {
		tosLayout.setVisibility(View.INVISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
	}
	
	protected void updateBuyButton() {
		if(buyButton != null) {
			// A pro user gets a manage button; everyone else gets a buy button whose label depends
			// on whether the free trial has already been used.
			if(Consts.isProVersion(getContext())) {
				buyButton.setText(AppResources.StringRes.pro_window_manage_sub);
				buyButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(callback != null) {
							callback.onManageClicked(ProDialog.this);
						}
					}
				});
			} else {
				buyButton.setText(UsageManager.isSubscriptionFreeTrialUsed(getContext()) ? AppResources.StringRes.pro_window_buy_pay : AppResources.StringRes.pro_window_try_now);
				buyButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(callback != null) {
							callback.onBuyClicked(ProDialog.this);
						}
					}
				});
			}
		}
	}
	
	protected void updateCancelButton() {
		if(cancelButton != null && buySeparator != null) {
			// Cancel and its separator are shown only when the caller asked for cancel and the
			// user is not pro.
			int vis = cancelShowing && !Consts.isProVersion(getContext()) ? View.VISIBLE : View.GONE;
			
			buySeparator.setVisibility(vis);
			cancelButton.setVisibility(vis);
		}
	}
	
	protected void updateDetailsText() {
		if(detailsText != null) {
			if(Consts.isProVersion(getContext())) {
				detailsText.setText(Html.fromHtml(getContext().getResources().getString(AppResources.StringRes.pro_window_sub_active)));
			} else {
				// Without a known price the details line is left empty rather than formatted with
				// a missing value.
				if (!TextUtils.isEmpty(subscriptionPrice)) {
					detailsText.setText(Html.fromHtml(getContext().getResources().getString(AppResources.StringRes.pro_window_details_new, subscriptionPrice)));
				} else {
					detailsText.setText("");
				}
			}	
		}
	}
	
	protected void updateRestoreButton() {
		if(restoreButton != null) {
			// 4 and 0 are View.INVISIBLE and View.VISIBLE, so pro users lose the restore button
			// but its space is kept.
			restoreButton.setVisibility(Consts.isProVersion(getContext()) ? 4 : 0);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The subclass routes the system back key through handleBack, so back closes the terms
		// page before it closes the dialog.
		dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				handleBack();
			}
		};
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement the callback fails at attach time with a message
			// naming the activity.
			callback = (ProDialogCallback)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ProDialogCallback");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before the dialog is created so that onCreateDialog's getTheme() returns this
		// full-screen, title-less theme.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		
		if(savedInstanceState != null) {
			List<String> infosList = savedInstanceState.getStringArrayList(infosKey);
			// An absent saved list keeps the current infos.
			if(infosList != null) {
				infos = infosList.toArray(new String[0]);
			}
			
			// A missing key reads as false or null, so an absent price leaves the details text
			// empty.
			cancelShowing = savedInstanceState.getBoolean(cancelShowingKey);
			subscriptionPrice = savedInstanceState.getString(subscriptionPriceKey);
			detailsShowing = savedInstanceState.getBoolean(detailsShowingKey);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewLayout = inflater.inflate(AppResources.LayoutRes.menu_pro, container, false);
		
		mainLayout = (ViewGroup)viewLayout.findViewById(AppResources.Ids.menu_pro_layout_main);
		tosLayout = (ViewGroup)viewLayout.findViewById(AppResources.Ids.menu_pro_layout_tos);
		
		viewLayout.findViewById(AppResources.Ids.menu_pro_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				notifyClosed();
			}
		});
		restoreButton = (TextView)viewLayout.findViewById(AppResources.Ids.menu_pro_restore);
		restoreButton.setMaxLines(1);
		// Upper-cases the restore label in the default locale, and setMaxLines above keeps it on
		// one line.
		restoreButton.setText(restoreButton.getText().toString().toUpperCase(Locale.getDefault()));
		restoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(callback != null) {
					callback.onRestoreClicked(ProDialog.this);
				}
			}
		});
		updateRestoreButton();
		
		videoView = (VideoView)viewLayout.findViewById(AppResources.Ids.menu_pro_video);
		initVideo(viewLayout);
		
		bindInfos(viewLayout);
		
		buySeparator = viewLayout.findViewById(AppResources.Ids.menu_pro_buy_separator);
		
		buyButton = (TextFitTextView)viewLayout.findViewById(AppResources.Ids.menu_pro_buy);
		buyButton.setMaxLines(2);
		
		// Only a bitmap background is replaced by a rounded copy with a 10 dp corner radius; any
		// other drawable is left as it is.
		Drawable buyButtonBg = buyButton.getBackground();
		if(buyButtonBg instanceof BitmapDrawable) {
			Bitmap buyButtonBitmap = ((BitmapDrawable)buyButtonBg).getBitmap();
			RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getContext().getResources(), buyButtonBitmap);
			rb.setCornerRadius(Util.pxFromDp(getContext(), 10f));
			buyButton.setBackground(rb);
		}
		
		updateBuyButton();
		
		cancelButton = (TextFitButton)viewLayout.findViewById(AppResources.Ids.menu_pro_cancel);
		cancelButton.setMaxLines(2);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				notifyClosed();
			}
		});
		updateCancelButton();
		
		detailsText = (TextFitTextView)viewLayout.findViewById(AppResources.Ids.menu_pro_details);
		detailsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetails();
			}
		});
		updateDetailsText();
		
		viewLayout.findViewById(AppResources.Ids.menu_pro_tos_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMain();
			}
		});
		
		TextView tosText = (TextView)viewLayout.findViewById(AppResources.Ids.menu_pro_tos_text);
		float tosTextScale = isPortrait() ? 1f : 1.6f;
		// The terms text size is 2.5% of the screen height in pixels, multiplied by 1.6 in
		// landscape; a 1920 px high portrait screen gives 48 px.
		tosText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)getContext().getResources().getDisplayMetrics().heightPixels * 0.025f * tosTextScale);
		
		tosText.setText(
				getContext().getString(AppResources.StringRes.pro_window_tos_info1)+"\n\n"+
				getContext().getString(AppResources.StringRes.pro_window_tos_info2)+"\n\n"+
				getContext().getString(AppResources.StringRes.pro_window_tos_info3, subscriptionPrice != null ? subscriptionPrice : "")+"\n\n"+
				getContext().getString(AppResources.StringRes.pro_window_tos_info4)+"\n\n"+
				getContext().getString(AppResources.StringRes.pro_window_tos_info5)
		);
		
		// Clearing the flag makes any later onCreateView open on the main page unless a newly
		// saved state sets it again.
		if(detailsShowing) {
			showDetails();
			detailsShowing = false;
		} else {
			showMain();
		}
		
		return viewLayout;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// infos is written only when set; onCreate keeps its current value when the key is absent.
		if(infos != null) {
			outState.putStringArrayList(infosKey, new ArrayList<String>(Arrays.asList(infos)));
		}
		// Stores the page actually on screen rather than the field, which onCreateView clears
		// after its first use.
		outState.putBoolean(detailsShowingKey, isDetailsShowing());
		outState.putBoolean(cancelShowingKey, isCancelShowing());
		outState.putString(subscriptionPriceKey, subscriptionPrice);
	}

	@Override
	public void onStart() {
		try {
			// Any failure starting the video is swallowed so that super.onStart still runs.
			videoView.start();
		} catch(Throwable th) {}
		
		super.onStart();
	}

	@Override
	public void onStop() {
		// Pausing only a playing video leaves a stopped or failed player untouched before
		// super.onStop runs.
		if(videoView.isPlaying()) {
			videoView.pause();
		}
		
		super.onStop();
	}
}
