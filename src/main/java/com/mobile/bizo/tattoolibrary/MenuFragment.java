/*
 * Shows the app's main menu and forwards each button or options-menu choice to the hosting
 * activity, which must implement MenuActionListener. Views are found through protected find and
 * get hooks that subclasses can override, and each is wired to this fragment as its click
 * listener. Clicks are dropped while the activity is busy or within 500 ms of the last handled
 * click. The like button doubles as an ad button whose icon and text are picked at random on each
 * onStart. A +1 button is added in onCreateView, bound to the store URL in onResume and unbound in
 * onPause.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.plus.PlusOneButton;
import com.mobile.bizo.adbutton.AppAdButtonItem;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper2;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class MenuFragment extends BaseAdFragment implements View.OnClickListener {
	/**
	 * Replaced on each refreshAdButton call and exposed through getAppAdButtonData.
	 */
	protected AppAdButtonItem adButtonData;

	public static interface MenuActionListener {
		void onStartSelected(MenuFragment menuFragment);
		void onGallerySelected(MenuFragment menuFragment);
		void onUsersSelected(MenuFragment menuFragment);
		void onLikeSelected(MenuFragment menuFragment);
		void onRateSelected(MenuFragment menuFragment);
		void onMoreAppsSelected(MenuFragment menuFragment);
		void onSettingsSelected(MenuFragment menuFragment);
		void onHelpSelected(MenuFragment menuFragment);
	}

	/**
	 * Minimum gap between two handled clicks, checked in canClickNow.
	 */
	private static final long CLICK_DELAY_MS = 500;

	private static final int PLUS_ONE_REQUEST_CODE = 4401;
	
	/**
	 * Item ids that onOptionsItemSelected maps to the same listener callbacks as the buttons.
	 */
	private static final int MENU_ID_MORE = 0, MENU_ID_RATE = 1, MENU_ID_LIKE = 2;

	protected LinearLayout plusOneContainer;
	protected PlusOneButton plusOneButton;
	protected MenuActionListener listener;
	protected TextView likeButton;
	protected TextView moreAppsButton;
	protected TextView rateButton;
	protected TextView startButton;
	protected TextView usersContentView;
	protected TextView galleryButton;
	protected TextView settingsButton;
	protected TextView helpButton;
	protected View proInfoSeparator;
	protected TextFitTextView proInfoView;
	/**
	 * elapsedRealtime of the last handled click, set in onClick before the listener is called.
	 */
	protected long lastClickTime;

	public AppAdButtonItem getAppAdButtonData() {
		return adButtonData;
	}

	protected RectF getAdButtonBounds() {
		// Relative bounds passed to TextFitButton.setIcon for the ad icon; subclasses can override
		// them.
		return new RectF(0.28f, 0.145f, 0.18f, 0.335f);
	}

	protected TextFitHelper2.RelPadding getAdButtonPadding() {
		return new TextFitHelper2.RelPadding(0.155f, 0.69f, 0.225f, 0.09f);
	}

	protected boolean canClickNow() {
		// Example: if the last click was at 10,000 ms, a click at 10,400 ms is refused (400 <
		// 500), and one at 10,500 ms is accepted if the activity is not busy.
		return !getMainActivity().isBusy() && SystemClock.elapsedRealtime() - lastClickTime >= CLICK_DELAY_MS;
	}

	protected int getLayoutId() {
		return R.layout.menu_activity;
	}

	protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	protected int getLikeTitleResId() {
		return R.string.menu_like;
	}

	protected ViewGroup findContentLayout(View view) {
		return (ViewGroup) view.findViewById(R.id.linearLayout1);
	}

	protected LinearLayout findGplusLayout(View view) {
		return (LinearLayout) view.findViewById(R.id.menu_gplus_layout);
	}

	protected TextView findGalleryItem(View view) {
		return (TextView) view.findViewById(R.id.menu_gallery);
	}

	protected TextView findLikeItem(View view) {
		return (TextView) view.findViewById(R.id.menu_like);
	}

	protected TextView findMoreAppsItem(View view) {
		return (TextView) view.findViewById(R.id.menu_more_apps);
	}

	protected TextView findHelpItem(View view) {
		return (TextView) view.findViewById(R.id.menu_help);
	}

	protected TextView findRateItem(View view) {
		return (TextView) view.findViewById(R.id.menu_rate);
	}
	
	protected TextView findSettingsItem(View view) {
		return (TextView) view.findViewById(R.id.menu_settings);
	}

	protected TextView findStartItem(View view) {
		return (TextView) view.findViewById(R.id.menu_start);
	}

	protected TextView findUsersContent(View view) {
		// Returns null when users' content is disabled, so usersContentView can be null and every
		// use of it is checked.
		return getTattooApp().isUsersContentEnabled() ? (TextView) view.findViewById(R.id.menu_users_content) : null;
	}

	protected void initProInfo(View view) {
		proInfoSeparator = view.findViewById(R.id.menu_pro_info_sub_separator);
		proInfoView = (TextFitTextView) view.findViewById(R.id.menu_pro_info);
		proInfoView.setMaxLines(1);
		applyFont(proInfoView);
	}

	protected int getPlusOneSize() {
		// Screens shorter than 600 pixels get the small +1 button, and all others get the medium
		// one.
		return getResources().getDisplayMetrics().heightPixels < 600 ? PlusOneButton.SIZE_SMALL : PlusOneButton.SIZE_MEDIUM;
	}

	/**
	 * Picks new random ad data on each call. Only a TextFitButton gets the icon and padding, with
	 * the previous icon cleared first, while the text and bold typeface are applied to any
	 * TextView.
	 */
	protected void refreshAdButton() {
		adButtonData = getTattooApp().getRandomAppAdButtonData();

		if (likeButton instanceof TextFitButton) {
			RectF bounds = getAdButtonBounds();
			Bitmap bitmap = adButtonData.loadIcon(getContext());

			((TextFitButton) likeButton).clearIcon(true);
			((TextFitButton) likeButton).setIcon(bitmap, bounds, Matrix.ScaleToFit.CENTER);
			((TextFitButton) likeButton).setRelPadding(getAdButtonPadding());
		}

		likeButton.setTypeface(Typeface.DEFAULT_BOLD);
		likeButton.setText(adButtonData.getText(getContext()));

		applyTextStyle(likeButton);
	}

	public void updateGalleryVisibility() {
		if(galleryButton != null) {
			List<AdAppCatalog.AdAppItem> items = AdAppCatalog.getAllImages(getActivity());
			// The gallery button is hidden when the catalog returns null or an empty list.
			boolean gone = items == null || items.isEmpty();
			galleryButton.setVisibility(gone ? View.GONE : View.VISIBLE);
		}
	}

	protected void updateUsersVisibility() {
		if(usersContentView != null) {
			usersContentView.setVisibility(getTattooApp().isUsersContentEnabled() ? View.VISIBLE : View.GONE);
		}
	}

	protected void setupAdBanner(View view) {
		// The app setting chooses a native ad or a banner, and both are placed in the same content
		// layout.
		if(getTattooApp().useNativeAds()) {
			loadNativeAd(getTattooApp().getNativeAdId(), findContentLayout(view), false);
		} else {
			loadBannerAd(getTattooApp().getBannerAdId(), findContentLayout(view));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails attachment with a ClassCastException if the activity does not implement
			// MenuActionListener.
			listener = (MenuActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMenuActionSelectedCallback");
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity. A null usersContentView never matches, and a click on an
		// unknown view still updates lastClickTime.
		if (canClickNow()) {
			lastClickTime = SystemClock.elapsedRealtime();

			if(v == startButton) {
				listener.onStartSelected(this);
			} else if(v == galleryButton) {
				listener.onGallerySelected(this);
			} else if(v == usersContentView) {
				listener.onUsersSelected(this);
			} else if(v == helpButton) {
				listener.onHelpSelected(this);
			} else if(v == likeButton) {
				listener.onLikeSelected(this);
			} else if(v == rateButton) {
				listener.onRateSelected(this);
			} else if(v == moreAppsButton) {
				listener.onMoreAppsSelected(this);
			} else if(v == settingsButton) {
				listener.onSettingsSelected(this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Qwerty mode makes the alphabetic shortcuts a, b and c apply.
		menu.setQwertyMode(true);

		MenuItem miMore = menu.add(Menu.NONE, MENU_ID_MORE, 0, R.string.menu_more);
		miMore.setAlphabeticShortcut('a');

		MenuItem miRate = menu.add(Menu.NONE, MENU_ID_RATE, 1, R.string.menu_rate);
		miRate.setAlphabeticShortcut('b');

		MenuItem miLike = menu.add(Menu.NONE, MENU_ID_LIKE, 2, getLikeTitleResId());
		miLike.setAlphabeticShortcut('c');

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateLayout(inflater, container);

		setupAdBanner(view);

		startButton = findStartItem(view);
		galleryButton = findGalleryItem(view);
		usersContentView = findUsersContent(view);
		helpButton = findHelpItem(view);
		likeButton = findLikeItem(view);
		rateButton = findRateItem(view);
		moreAppsButton = findMoreAppsItem(view);
		settingsButton = findSettingsItem(view);

		initProInfo(view);

		applyFontToAll(startButton, galleryButton, helpButton, likeButton, rateButton, moreAppsButton, settingsButton);
		applyTextStyleToAll(likeButton, rateButton, moreAppsButton, settingsButton);

		// The gallery button gets its listener even when it will be hidden by
		// updateGalleryVisibility.
		startButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		rateButton.setOnClickListener(this);
		moreAppsButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		
		if(usersContentView != null) {
			usersContentView.setOnClickListener(this);
			applyFont(usersContentView);
			applyTextStyle(usersContentView);
		}

		// create the plus one button
		try {
			plusOneButton = new PlusOneButton(getActivity().getApplicationContext());
			plusOneButton.setSize(getPlusOneSize());
			plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_BUBBLE);
			LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			plusOneContainer = findGplusLayout(view);
			// Clicks on the surrounding layout are forwarded to the +1 button.
			plusOneContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					plusOneButton.performClick();
				}
			});
			plusOneContainer.addView(plusOneButton, plusParams);
		} catch (Exception e) {
			Log.e("MenuFragment", "creating plus one button has failed", e);
			plusOneButton = null;
		}

		// Runs after the help and pro-info views are found, because setAdsVisible changes their
		// visibility.
		setAdsVisible(isFeatureEnabled());
		updateGalleryVisibility();
		updateUsersVisibility();

		return view;
	}

	@Override
	public void onDestroy() {
		// Detaches the +1 button and clears the ad icon before the base class tears down.
		if (plusOneContainer != null) {
			plusOneContainer.removeAllViews();
		}
		plusOneButton = null;

		if(likeButton instanceof TextFitButton) {
			((TextFitButton) likeButton).clearIcon(true);
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ID_MORE: {
				listener.onMoreAppsSelected(this);
				return true;
			}
			case MENU_ID_RATE: {
				listener.onRateSelected(this);
				return true;
			}
			case MENU_ID_LIKE: {
				listener.onLikeSelected(this);
				return true;
			}
			default: {
				return false;
			}
		}
	}

	@Override
	public void onPause() {
		// stop listening for Plus One button click events while paused
		if (plusOneButton != null) {
			// Unbinding here pairs with initialize in onResume, so no +1 click is handled while
			// the fragment is paused.
			plusOneButton.setOnPlusOneClickListener(null);
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		// initialize the PlusOneButton with a URL to recommend
		if (plusOneButton != null) {
			// Each resume binds the button again; a non-null intent from the click is started for
			// a result under PLUS_ONE_REQUEST_CODE.
			plusOneButton.initialize(Consts.getStoreUrl(getActivity()), new PlusOneButton.OnPlusOneClickListener() {
				@Override
				public void onPlusOneClick(Intent intent) {
					if (intent != null) {
						startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
					}
				}
			});
		}

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateGalleryVisibility();
		// The ad button is refreshed on every start, so it may show a different app each time the
		// menu becomes visible.
		refreshAdButton();
	}

	@Override
	public void setAdsVisible(boolean visible) {
		super.setAdsVisible(visible);

		// Example: with ads visible and no subscription, help is INVISIBLE, the separator
		// INVISIBLE and the pro info VISIBLE; with a subscription, help is VISIBLE and the
		// separator GONE. The separator is never made visible here, and the null checks cover
		// calls made before onCreateView finds the views.
		boolean fullVersion = UsageManager.isFullVersionFromSubscription(getContext());

		if(helpButton != null) {
			helpButton.setVisibility(visible && !fullVersion ? View.INVISIBLE : View.VISIBLE);
		}

		if(proInfoSeparator != null) {
			proInfoSeparator.setVisibility(fullVersion ? View.GONE : View.INVISIBLE);
		}
		if(proInfoView != null) {
			proInfoView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
