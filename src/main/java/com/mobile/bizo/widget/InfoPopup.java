/*
 * Shows a full-width banner popup at the bottom of an activity's window, holding a fitted,
 * link-clickable message and a dismiss button. showIfNotDismissed reads a flag from private shared
 * preferences and, if it is unset, posts the show onto the anchor's queue. Pressing the button
 * stores the flag under prefKey before closing, so later showIfNotDismissed calls with the same
 * key return false. The one-argument constructor always uses DEFAULT_HIDDEN_KEY.
 */
package com.mobile.bizo.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;

import java.lang.reflect.InvocationTargetException;

public class InfoPopup {
	private static final String PREFS_NAME = "InfoPopupPreferences";
	
	public static final String DEFAULT_HIDDEN_KEY = "defaultPopupHidden";
	
	protected String prefKey;
	protected SharedPreferences prefs;
	protected View anchorView;
	protected View contentView;
	protected TextFitTextView textView;
	protected TextFitButton dismissButton;
	protected PopupWindow popupWindow;
	protected Point offset;
	protected Point popupSize;
	
	private static final int RETRY_DELAY_MS = 500;
	private static final int MAX_RETRIES = 3;
	
	public InfoPopup(Activity activity) {
		this(activity, DEFAULT_HIDDEN_KEY);
	}
	
	public InfoPopup(Activity activity, String prefKey) {
		prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.prefKey = prefKey;
		offset = getExtraSize(activity);
		Point screenSize = new Point(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels);
		// Portrait screens give the popup 20% of the height and landscape screens 15%: 1080x1920
		// yields a 1080x384 popup, while 1920x1080 yields a 1920x162 one.
		float heightFactor = (screenSize.y > screenSize.x) ? 0.2f : 0.15f; 
		popupSize = new Point(screenSize.x, (int)(screenSize.y * heightFactor));

		contentView = activity.getLayoutInflater().inflate(R.layout.info_popup, null);
		popupWindow = new PopupWindow(contentView, popupSize.x, popupSize.y, false);
		textView = (TextFitTextView)contentView.findViewById(R.id.info_text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		setDefaultMessage();
		// setDefaultDismissText must come after this lookup because it dereferences dismissButton;
		// setDefaultMessage above needs only textView.
		dismissButton = (TextFitButton)contentView.findViewById(R.id.info_dismiss);
		setDefaultDismissText();
		
		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveDismissed(true);
				dismiss();
			}
		});
		
		anchorView = activity.findViewById(android.R.id.content);
	}
	
	@SuppressLint("NewApi")
	private Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
	}
	
	@SuppressLint("NewApi")
	private Point getRealDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
		// Before API 17 the raw size comes through reflection. If a lookup or call fails, that
		// field stays 0, so getExtraSize sees no extra area on that axis.
		if(Build.VERSION.SDK_INT >= 17) {
			display.getRealSize(size);
		} else {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch(IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return size;
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}
	
	/**
	 * Returns how much larger the real display is than the usable area on the first axis that
	 * differs, paired with the usable size on the other axis. A usable 1080x1794 against a real
	 * 1080x1920 gives (1080, 126). Equal sizes, or a real size left at 0, give (0, 0).
	 */
	protected Point getExtraSize(Context context) {
		Point displaySize = getDisplaySize(context);
		Point realDisplaySize = getRealDisplaySize(context);
		if (displaySize.x < realDisplaySize.x) {
			return new Point(realDisplaySize.x - displaySize.x, displaySize.y);
		} else if (displaySize.y < realDisplaySize.y) {
			return new Point(displaySize.x, realDisplaySize.y - displaySize.y);
		} else {
			return new Point();
		}
	}
	
	protected boolean wasDismissed() {
		return prefs.getBoolean(prefKey, false);
	}
	
	public boolean isShowing() {
		return popupWindow.isShowing();
	}
	
	public void setDefaultDismissText() {
		setDismissText(android.R.string.ok);
	}
	
	public void setDefaultMessage() {
		setMessage(R.string.info_popup_message);
	}
	
	public void setDismissText(int resId) {
		dismissButton.setText(resId);
	}
	
	protected void saveDismissed(boolean dismissed) {
		prefs.edit().putBoolean(prefKey, dismissed).apply();
	}
	
	public void setPopupSize(int x, int y) {
		popupSize.set(x, y);
		popupWindow.setWidth(x);
		popupWindow.setHeight(y);
		if (popupWindow.isShowing()) {
			dismiss();
			showAtAnchor();
			anchorView.postInvalidate();
		}
	}
	
	public void setMessage(int resId) {
		textView.setText(resId);
	}
	
	public void showAtAnchor() {
		// Posting defers showAtLocation until the anchor's queue runs, after the current setup
		// code returns. Calling it directly during activity setup can fail before the content
		// view's window is attached.
		anchorView.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				Log.i("test", "anchorView post");
			}
		});
	}
	
	protected void showWithRetry(long delayMillis, final int attempt) {
		// showAsDropDown may place the popup above the anchor; detect that
		// and retry after a delay, a limited number of times.
		anchorView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A y offset of minus the height minus one puts the popup's bottom one pixel above
				// the anchor's bottom edge instead of below it. Starting from attempt 0, at most
				// three re-shows follow, 500 ms apart.
				popupWindow.showAsDropDown(anchorView, 0, -popupSize.y - 1);
				if(popupWindow.isAboveAnchor() && (attempt < MAX_RETRIES)) {
					dismiss();
					showWithRetry(RETRY_DELAY_MS, attempt + 1);
				}
			}
		}, delayMillis);
	}
	
	public boolean showIfNotDismissed() {
		if (!wasDismissed()) {
			showAtAnchor();
			return true;
		} else {
			return false;
		}
	}
}
