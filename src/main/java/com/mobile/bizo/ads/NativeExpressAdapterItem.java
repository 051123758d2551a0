/*
 * Wraps either one user item or one ad slot for the adapter. An ad item has a null item and a
 * network ad view, and it may later get a local fallback view that takes precedence.
 */
package com.mobile.bizo.ads;

import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAdapterItem<T> {
	public final T item;

	protected NativeExpressAdView adView;
	protected View localAdView;
	
	public NativeExpressAdapterItem(T item) {
		this.item = item;
		this.adView = null;
	}

	public NativeExpressAdapterItem(NativeExpressAdView adView) {
		this.item = null;
		this.adView = adView;
	}

	public static <T> List<NativeExpressAdapterItem<T>> convertItems(List<T> items) {
		final List<NativeExpressAdapterItem<T>> result = new ArrayList<NativeExpressAdapterItem<T>>();
		for (final T actItem : items) {
			result.add(new NativeExpressAdapterItem<T>(actItem));
		}
		return result;
	}

	public void destroyAdView() {
		// This applies to ad items only; user items are built with a null ad view.
		adView.destroy();
	}

	public View getAvailableAdView() {
		// Once the local fallback is set, it is preferred, since it replaces a network ad that
		// failed to load.
		if (localAdView != null)
			return localAdView;
		else
			return adView;
	}

	public boolean isAdItem() {
		return item == null;
	}

	public void setLocalAdView(View localAdView) {
		this.localAdView = localAdView;
	}

};
