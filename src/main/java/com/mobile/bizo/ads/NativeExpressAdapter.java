/*
 * Wraps a list of user items in an ArrayAdapter and inserts ad slots among them at fixed spacing.
 * Each slot first loads a Google Mobile Ads native express view. If that load fails, the slot
 * switches to a local ad that NativeAdsComposer builds from NativeAdsManager data, and the list is
 * refreshed. Subclasses render user rows through getNonAdItemView and may override getAdItemView.
 * The adapter and its superclass share one list, so inserts and removals show up directly in
 * getCount and getItem.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class NativeExpressAdapter<T> extends ArrayAdapter<NativeExpressAdapterItem<T>> {

	/**
	 * Placement settings: firstAdPos is the list index of the first ad, adsPosDiff is the gap
	 * between ads in the final list and must be non-zero, and maxAds caps the number of ads.
	 */
	public static class NativeAdsConfig {
		public static final AdSize MIN_AD_SIZE = new AdSize(280, 80);
		
		public final int firstAdPos;
		public final int adsPosDiff;
		public final int maxAds;
		public final AdSize adSize;
		public final String adUnitId;
		
		public NativeAdsConfig(int firstAdPos, int adsPosDiff, int maxAds, AdSize adSize, String adUnitId) {
			this.firstAdPos = firstAdPos;
			this.adsPosDiff = adsPosDiff;
			this.maxAds = maxAds;
			this.adSize = adSize;
			this.adUnitId = adUnitId;
		}
	}

	/**
	 * This is the same list instance handed to the superclass; ads are inserted into it and
	 * removed from it in place.
	 */
	private List<NativeExpressAdapterItem<T>> objects;
	private int allAdsCount;
	private NativeAdsManager localAdsManager;
	private NativeAdsComposer localAdsComposer;

	public NativeExpressAdapter(Context context, List<T> objects, NativeAdsConfig config, NativeAdsManager localAdsManager, NativeAdsComposer localAdsComposer) {
		this(context, 0, 0, NativeExpressAdapterItem.convertItems(objects), config, localAdsManager, localAdsComposer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NativeExpressAdapterItem<T> item = getItem(position);
		if (item.isAdItem()) {
			// A slot whose network load failed returns the composed local view; otherwise it
			// returns the network view, whether or not that view has loaded yet.
			return getAdItemView(item.getAvailableAdView(), position, convertView, parent);
		}
		return getNonAdItemView(item.item, position, convertView, parent);
	}

	protected NativeExpressAdView createNativeExpressAdView(Context context, NativeAdsConfig config) {
		NativeExpressAdView result = new NativeExpressAdView(context);
		result.setAdSize(config.adSize);
		result.setAdUnitId(config.adUnitId);

		return result;
	}

	/**
	 * Synchronized on the adapter. It destroys each ad view and drops ad items through the
	 * iterator, leaving only user items, then refreshes the list.
	 */
	public synchronized void destroyAds() {
		Iterator<NativeExpressAdapterItem<T>> iterator = objects.iterator();
		while (iterator.hasNext()) {
			final NativeExpressAdapterItem<T> next = iterator.next();
			if (next.isAdItem()) {
				next.destroyAdView();
				iterator.remove();
			}
		}
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public T getUserItemFromAdapterItem(Object adapterItem) {
		// Returns null for anything that is not an adapter item, and also for ad items, whose item
		// is null.
		if (adapterItem instanceof NativeExpressAdapterItem) {
			try {
				return ((NativeExpressAdapterItem<T>) adapterItem).item;
			} catch (ClassCastException e) {
				return null;
			}
		}
		return null;
	}

	private NativeExpressAdapter(Context context, int resource, int textViewResourceId, List<NativeExpressAdapterItem<T>> objects, final NativeAdsConfig config, final NativeAdsManager localAdsManager, final NativeAdsComposer localAdsComposer) {
		super(context, resource, textViewResourceId, objects);
		this.objects = objects;
		this.localAdsManager = localAdsManager;
		this.localAdsComposer = localAdsComposer;
		initAds(context, config);
	}

	protected void initAds(final Context context, final NativeAdsConfig config) {
		List<? extends NativeAdData> localAdsData = localAdsManager.createDownloadedNativeAdData();
		if (localAdsData == null || localAdsData.isEmpty()) // fallback do defaultowego
			localAdsData = localAdsManager.createDefaultNativeAdData();
		Collections.shuffle(localAdsData); // mieszanie danych

		final int maxAds = config.maxAds;
		// Counts slots from the user item count before any insert. With 10 items, firstAdPos 2 and
		// adsPosDiff 4, the result is 1 + (10-2-1)/4 = 2 ads, which is then capped by maxAds. If
		// firstAdPos is not below the count, the first term is 0.
		allAdsCount = Math.min(maxAds, ((config.firstAdPos < getCount() ? 1 : 0) + ((getCount() - config.firstAdPos - 1) / config.adsPosDiff)));
		for (int i = 0; i < allAdsCount; i++) {
			// Positions refer to the list as it grows: in the example above, ads go to index 2 and
			// then 6, and each insert shifts the later items down by one.
			final int adPosition = config.firstAdPos + config.adsPosDiff * i;
			final NativeExpressAdView adView = createNativeExpressAdView(context, config);
			final NativeExpressAdapterItem<T> item = new NativeExpressAdapterItem<T>(adView);
			objects.add(adPosition, item);

			final NativeAdData localAdData = localAdsData.get(i % localAdsData.size()); // cykliczne przelatywanie calej listy ( % dlugosc listy)

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					// The fallback view gets the configured ad size in pixels, so it fills the
					// same slot the network ad would.
					int widthInPixels = config.adSize.getWidthInPixels(context);
					int heightInPixels = config.adSize.getHeightInPixels(context);

					View adView = localAdsComposer.composeAd(context, localAdData, widthInPixels, heightInPixels);

					item.setLocalAdView(adView);

					// The refresh makes getView pick up the local view through getAvailableAdView.
					notifyDataSetChanged();
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
				}

			});
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	public abstract View getNonAdItemView(T item, int position, View convertView, ViewGroup parent);

	public View getAdItemView(View adView, int position, View convertView, ViewGroup parent) {
		return adView;
	}

}
