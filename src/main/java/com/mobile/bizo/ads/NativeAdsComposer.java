/*
 * Builds a fallback ad view from NativeAdData. composeAd inflates the native ad layout, sizes it
 * to the slot and fills in the title, icon, button label and image. When there is no image it
 * fills a fitted description instead. It also wires a click listener that calls handleClick, which
 * opens the ad's link through a view intent; subclasses can override handleClick.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.widget.TextFitTextView;

public class NativeAdsComposer {

	public View composeAd(final Context context, final NativeAdData adData, int adSlotWidth, int adSlotHeight) {
		View convertView = LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null);
		View container = convertView.findViewById(R.id.native_container);
		// The slot size is applied to the inner container, so the composed ad matches the pixel
		// size the caller passes in.
		container.getLayoutParams().width = adSlotWidth;
		container.getLayoutParams().height = adSlotHeight;
		container.setBackgroundColor(Color.WHITE);

		TextView titleTextView = (TextView) convertView.findViewById(R.id.native_title);
		titleTextView.setTextColor(Color.BLACK);
		titleTextView.setText(adData.getText(context));

		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.native_icon);
		// The icon is shown only when the data reports a valid app; otherwise it is set to GONE
		// and cleared, so it takes no space.
		if (adData.isValidApp()) {
			iconImageView.setVisibility(View.VISIBLE);
			iconImageView.setImageDrawable(adData.getIconDrawable(context));
		} else {
			iconImageView.setVisibility(View.GONE);
			iconImageView.setImageDrawable(null);
		}

		TextView buttonTextView = (TextView) convertView.findViewById(R.id.native_button);
		buttonTextView.setTextColor(Color.WHITE);
		// The button label follows the same valid-app check as the icon, so app ads and external
		// links get different captions.
		buttonTextView.setText(adData.isValidApp() ? R.string.native_ad_button : R.string.native_ad_button_external);

		Drawable imageDrawable = adData.getImageDrawable(context);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.native_image);
		imageView.setImageDrawable(imageDrawable);

		// The description is filled only when there is no image, with its text size capped at 24;
		// when an image exists it keeps whatever the layout holds.
		if (imageDrawable == null) {
			TextFitTextView descriptionTextView = (TextFitTextView) convertView.findViewById(R.id.native_description);
			descriptionTextView.setMaxSize(24);
			descriptionTextView.setTextColor(Color.BLACK);
			descriptionTextView.setText(adData.getDescription(context));
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(context, adData);
			}
		});

		return convertView;
	}

	protected boolean handleClick(Context context, NativeAdData adData) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.getLink()));
		// The activity starts only if at least one activity resolves the intent, so an unhandled
		// link returns false instead of throwing; the return value reports whether anything was
		// launched.
		if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			context.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

}
