package com.mobile.bizo.rewards;

import android.net.Uri;
import android.text.TextUtils;

/**
 * App to be installed for a reward, parsed from a store link such as
 * "market://details?id=com.example.app&name=Example" (the name defaults to the package).
 */
public class TargetApp {
	public final String packageName;
	public final String name;

	public TargetApp(String packageName, String name) {
		this.packageName = packageName;
		this.name = name;
	}

	/**
	 * Returns null for an empty link or one without an "id" parameter.
	 */
	public static TargetApp parse(String link) {
		if (TextUtils.isEmpty(link)) {
			return null;
		}
		Uri uri = Uri.parse(link);
		// An opaque Uri such as "mailto:x" has no query, and getQueryParameter throws on it.
		String packageName = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}
		String name = uri.getQueryParameter("name");
		// An empty name parameter also falls back to the package name.
		return new TargetApp(packageName, TextUtils.isEmpty(name) ? packageName : name);
	}
}
