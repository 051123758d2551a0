/*
 * Builds an undo bar in code and adds it, hidden, to the activity's content view. showUndoBar sets
 * the message and makes the bar visible. Tapping undo first hides the bar and then calls the
 * listener, if one is still set. release detaches the bar from its parent and drops the listener,
 * so a later tap only hides the bar.
 */
package com.mobile.bizo.undobar;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a bar at the bottom of the screen naming the last change, with an undo button.
 */
public class UndoBarController {

	public interface UndoListener {
		void onUndo();
	}

	/**
	 * The bar itself: a horizontal layout with the message and the undo button.
	 */
	public static class UndoBar {
		private final LinearLayout barLayout;
		private final TextView messageView;
		private final TextView undoButton;

		UndoBar(Activity activity) {
			barLayout = new LinearLayout(activity);
			barLayout.setOrientation(LinearLayout.HORIZONTAL);
			barLayout.setBackgroundColor(0xE0323232);
			messageView = new TextView(activity);
			messageView.setTextColor(0xFFFFFFFF);
			undoButton = new TextView(activity);
			undoButton.setTextColor(0xFFFFC107);
			undoButton.setText(com.mobile.bizo.tattoolibrary.R.string.undobar_undo);
			// A zero width with weight 1 lets the message take all the space the undo button
			// leaves.
			barLayout.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			barLayout.addView(undoButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The bar joins android.R.id.content, and these FrameLayout params with BOTTOM gravity
			// place it along the bottom edge at full width.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			barLayout.setLayoutParams(params);
		}

		public LinearLayout getBarLayout() {
			return barLayout;
		}
	}

	private final UndoBar undoBar;
	private UndoListener listener;

	public UndoBarController(Activity activity, UndoListener undoListener) {
		listener = undoListener;
		undoBar = new UndoBar(activity);
		undoBar.undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding before the callback lets the listener show a new bar without it being
				// hidden right afterwards.
				hide();
				if (listener != null) {
					listener.onUndo();
				}
			}
		});
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(undoBar.barLayout);
		// The bar is added as GONE, taking no space, so nothing shows until showUndoBar is called.
		hide();
	}

	public UndoBar getUndoBar() {
		return undoBar;
	}

	/** Shows the bar with the given message; a null message hides it. */
	public void showUndoBar(CharSequence message) {
		if (message == null) {
			hide();
			return;
		}
		undoBar.messageView.setText(message);
		undoBar.barLayout.setVisibility(View.VISIBLE);
	}

	public void hide() {
		undoBar.barLayout.setVisibility(View.GONE);
	}

	public void release() {
		ViewGroup parent = (ViewGroup) undoBar.barLayout.getParent();
		if (parent != null) {
			parent.removeView(undoBar.barLayout);
		}
		listener = null;
	}
}
