/*
 * Rating dialog whose body comes from the rate_dialog layout: onCreate inflates it, keeps its
 * message view and rating bar for the getters, installs it as the dialog view and hides the title.
 * Both getters return null until onCreate has run, so callers read them only after the dialog has
 * been created.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

public class RateDialog extends AlertDialog {
	private TextView messageTextView;
	private RatingBar ratingBar;
	
	protected RateDialog(Context context) {
		super(context);
	}

	public TextView getMessageTextView() {
		return messageTextView;
	}
	
	public RatingBar getRatingBar() {
		return ratingBar;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater factory = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)factory.inflate(R.layout.rate_dialog, null);
		messageTextView = (TextView)layout.findViewById(R.id.rate_text);
		ratingBar = (RatingBar)layout.findViewById(R.id.rate_rating);

		setView(layout);
		
		// The feature request must come before super.onCreate, since the superclass installs the
		// window content there.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
	}
}
