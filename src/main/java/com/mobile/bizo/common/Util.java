/*
 * Static helpers for views, packages and processes. Each view-sizing method registers a pre-draw
 * listener that reads the laid-out size or layout params, applies its change and removes itself,
 * so it acts on measured values. encodeXOR and decodeXOR undo each other for the same key by
 * combining xorWithKey with Base64. getProcessName matches the current pid against the running
 * processes, and isMainProcess compares that name with the package name.
 */
package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Util {

	/**
	 * Scales each compound drawable to textViewHeightSizeMul times the view height, keeping its
	 * aspect ratio, and sets the padding from that height. For example, a height of 100, a
	 * multiplier of 0.5 and a 40x20 drawable give 100x50 bounds, and a padding multiplier of 0.2
	 * gives a padding of 10.
	 */
	public static void adjustCompoundDrawablesSize(final TextView tv,
			final float textViewHeightSizeMul, final float textPaddingHeightMul) {
		ViewTreeObserver vto = tv.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int newHeight = (int) (textViewHeightSizeMul * tv.getHeight());
				Drawable[] compoundDrawables = tv.getCompoundDrawables();
				if (compoundDrawables != null) {
					for (int i = 0; i < compoundDrawables.length; i++) {
						Drawable drawable = compoundDrawables[i];
						if (drawable != null) {
							// A drawable with no positive intrinsic height gets a square box of
							// newHeight by newHeight.
							int w = drawable.getIntrinsicHeight() > 0 ? (int) ((float) drawable
									.getIntrinsicWidth()
									/ (float) drawable.getIntrinsicHeight() * newHeight)
									: newHeight;
							int h = newHeight;
							drawable.setBounds(0, 0, w, h);
						}
					}
					tv.setCompoundDrawables(
							compoundDrawables.length > 0 ? compoundDrawables[0]
									: null,
							compoundDrawables.length > 1 ? compoundDrawables[1]
									: null,
							compoundDrawables.length > 2 ? compoundDrawables[2]
									: null,
							compoundDrawables.length > 3 ? compoundDrawables[3]
									: null);
				}
				tv.setCompoundDrawablePadding((int) (newHeight * textPaddingHeightMul));
				ViewTreeObserver vto = tv.getViewTreeObserver();
				// Removing the listener makes the adjustment run once instead of before every
				// draw.
				vto.removeOnPreDrawListener(this);
				return true;
			}
		});
	}

	/**
	 * Sets the text size in pixels to sizeMul times the view height on the first pre-draw, so a
	 * height of 80 and 0.5 give 40 px.
	 */
	public static void adjustTextSize(final TextView tv, final float sizeMul) {
		ViewTreeObserver vto = tv.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getHeight()
						* sizeMul);
				ViewTreeObserver vto = tv.getViewTreeObserver();
				vto.removeOnPreDrawListener(this);
				return true;
			}
		});
	}

	private static byte[] base64Decode(final String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	private static String base64Encode(final byte[] s) {
		return new String(Base64.encode(s, Base64.DEFAULT));
	}

	/**
	 * Reverses encodeXOR by Base64-decoding first and then XOR-ing with the key bytes.
	 */
	public static String decodeXOR(final String s, final String key) {
		return new String(xorWithKey(base64Decode(s), key.getBytes()));
	}

	/**
	 * Divides by display density, so 100 px at density 2.0 is 50 dp.
	 */
	public static float dpFromPx(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * XORs the string's bytes with the repeated key, then Base64-encodes the result.
	 */
	public static String encodeXOR(final String s, final String key) {
		return new String(base64Encode(xorWithKey(s.getBytes(), key.getBytes())));
	}

	/**
	 * Takes the button bar to be the parent of the positive, negative or neutral button, tried in
	 * that order, and widens it to match its parent on the next pre-draw. Returns false when none
	 * of the three buttons is found.
	 */
	public static boolean fixAlertDialogButtonsPosition(AlertDialog dialog) {
		final View b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		View container = b != null ? (View) b.getParent() : null;
		if (container == null) {
			View b2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			container = b2 != null ? (View) b2.getParent() : null;
		}
		if (container == null) {
			View b3 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			container = b3 != null ? (View) b3.getParent() : null;
		}
		if (container != null) {
			final View fContainer = container;
			ViewTreeObserver vto = container.getViewTreeObserver();
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				@Override
				public boolean onPreDraw() {
					ViewGroup.LayoutParams layoutParams = fContainer.getLayoutParams();
					// The listener stays registered until layout params exist, so it retries
					// before each draw.
					if (layoutParams != null) {
						layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
						fContainer.setLayoutParams(layoutParams);
						ViewTreeObserver vto = fContainer
								.getViewTreeObserver();
						vto.removeOnPreDrawListener(this);
					}
					return true;
				}
			});
			return true;
		}
		return false;
	}

	public static String getAppName(Context context) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		int stringId = appInfo.labelRes;
		// A zero labelRes means there is no string resource, so the non-localized label is used.
		return stringId == 0 ? appInfo.nonLocalizedLabel.toString()
				: context.getString(stringId);

	}

	/**
	 * Returns null when there is no activity manager, no process list or no entry with this pid.
	 */
	public static String getProcessName(Context context) {
		int pid = android.os.Process.myPid();

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> runs = activityManager
					.getRunningAppProcesses();
			if (runs != null) {
				Iterator<ActivityManager.RunningAppProcessInfo> i = runs
						.iterator();
				while (i.hasNext()) {
					ActivityManager.RunningAppProcessInfo info = i.next();
					if (info.pid == pid)
						return info.processName;
				}
			}
		}
		return null;
	}

	/**
	 * Picks each character uniformly from 62 letters and digits; a zero or negative length gives
	 * an empty string.
	 */
	public static String getRandomString(int length) {
		char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
				.toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		return sb.toString();
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isCurrentOrientationLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Reads this process's own state and counts both foreground and visible importance as
	 * foreground.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(myProcess);
		return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				|| myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/**
	 * This is false whenever getProcessName returns null.
	 */
	public static boolean isMainProcess(Context context) {
		return context.getPackageName().equals((getProcessName(context)));
	}

	/**
	 * For example, log2(8) is 3, zero gives negative infinity and a negative input gives NaN.
	 */
	public static double log2(double a) {
		return Math.log(a) / Math.log(2);
	}

	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Key bytes repeat by index modulo the key length, so a 5-byte input with a 2-byte key uses
	 * key bytes 0, 1, 0, 1, 0.
	 */
	private static byte[] xorWithKey(byte[] a, byte[] key) {
		byte[] out = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ key[i % key.length]);
		}
		return out;
	}
}
