/*
 * Dialog fragment base that forwards font, logger, premium and text-style queries to the hosting
 * MainActivity and keeps an optional ad banner in step with the fragment lifecycle. showBanner
 * creates the banner, onPause and onResume pause and resume it, and onDestroy or removeBanner
 * destroy it and clear the field so later lifecycle calls skip it.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.bizo.common.LoggerSP;

public class BaseTattooFragment extends androidx.fragment.app.DialogFragment {
	protected AdBanner adBanner;

	/**
	 * The cast assumes the host activity is MainActivity; any other host throws ClassCastException
	 * here and in every helper below that goes through this method.
	 */
	protected MainActivity getMainActivity() {
		return (MainActivity)getActivity();
	}

	protected TattooLibraryApp getTattooApp() {
		return (TattooLibraryApp)getActivity().getApplication();
	}

	protected FontSelector getFontSelector() {
		return getMainActivity().getFontSelector();
	}

	protected LoggerSP getLogger() { return getMainActivity().getLogger(); }

	protected boolean isPremiumUnlocked() {
		return getMainActivity().isPremiumUnlocked();
	}

	protected boolean hasTextStyle(TextView textView) {
		return getMainActivity().hasTextStyle(textView);
	}

	protected void clearTextStyles(TextView ...textViews) {
		getMainActivity().clearTextStyles(textViews);
	}

	/**
	 * visible is handed on as the remove flag, so true destroys any banner and false leaves it;
	 * animated is not used.
	 */
	public void setAdsVisible(boolean visible, boolean animated) {
		removeBanner(visible);
	}

	protected void removeBanner(final boolean remove) {
		if(adBanner != null && remove) {
			adBanner.pause();
			adBanner.destroy(getActivity());
			adBanner = null;
		}
	}

	@Override
	public void onDestroy() {
		if(adBanner != null) {
			adBanner.destroy(getActivity());
			adBanner = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(adBanner != null) {
			adBanner.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if(adBanner != null) {
			adBanner.resume();
		}
		super.onResume();
	}

	protected boolean showBanner(String adUnit, ViewGroup adContainer, boolean animate) {
		boolean success = false;
		if(!Consts.isProVersion(getActivity()) && getTattooApp().areAdsEnabled()) {
			adBanner = new AdBanner(getActivity(), adUnit, adContainer, animate);
			success = true;
		}
		return success;
	}

	protected void setTextStyle(TextView textView) {
		getMainActivity().applyTextStyle(textView);
	}

	protected void setTextStyles(TextView ...textViews) {
		getMainActivity().applyTextStyleToAll(textViews);
	}
}
