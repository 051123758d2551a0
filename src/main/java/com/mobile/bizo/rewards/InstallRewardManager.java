/*
 * Sends the user to the Play Store page of a target app, then polls every 500 ms on the main
 * looper until that app is installed. Success is reported as onError(null). The target is either
 * passed in or parsed from a Remote Config key, and it is parsed again once a fetch completes.
 * pause and resume stop and restart polling, and saveState and restoreState carry the installing
 * flag. destroy drops the context, so it must be the last call.
 */
package com.mobile.bizo.rewards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.Util;

import java.io.Serializable;

public class InstallRewardManager {
	protected Context context;
	protected TargetApp targetApp;
	protected String remoteConfigKey;

	protected Handler handler;
	protected InstallErrorCallback callback;

	/**
	 * Set by installApp and cleared when polling sees the app. Polling stops as soon as this is
	 * false.
	 */
	protected boolean installing = false;

	public InstallRewardManager(Context context, TargetApp targetApp, InstallErrorCallback callback) {
		this.context = context;
		this.targetApp = targetApp;
		this.callback = callback;
	}

	public InstallRewardManager(Context context, String remoteConfigKey, InstallErrorCallback callback) {
		this.context = context;
		this.remoteConfigKey = remoteConfigKey;
		this.callback = callback;

		// Parses the cached config value at once; loadTargetApp parses again after the fetch.
		loadTargetApp();
	}

	protected TargetApp parseTargetApp(String remoteConfigKey) {
		String appLink = FirebaseRemoteConfig.getInstance().getString(remoteConfigKey);
		return TargetApp.parse(appLink);
	}

	public void installApp() {
		// False when there is no target or the target is already installed.
		if (!canInstall()) {
			if (callback != null)
				callback.onError(new RuntimeException("Installation not possible"));

			return;
		}

		installing = true;

		Uri uri = Uri.parse("market://details?id=" + targetApp.packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(intent);
			// Polling starts only after the Store activity was started.
			scheduleInstallCheck();
		} catch (ActivityNotFoundException e) {
			if (callback != null)
				callback.onError(e);
		}
	}

	public boolean isInstalling() {
		return installing;
	}

	public boolean canInstall() {
		return targetApp != null && !Util.isAppInstalled(context, targetApp.packageName);
	}

	public void destroy() {
		cancelInstallCheck();

		context = null;
		handler = null;
		callback = null;
	}

	public void resume() {
		// Safe to call when not installing: the posted check returns at once.
		scheduleInstallCheck();
	}

	public void pause() {
		// Stop checking for the installation while paused
		cancelInstallCheck();
	}

	public Save saveState() {
		return new Save(installing);
	}

	protected void scheduleInstallCheck() {
		// A new Handler replaces the field, and cancelInstallCheck clears only this latest one.
		handler = new Handler(context.getMainLooper());

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (targetApp == null || !installing)
					return;

				if (Util.isAppInstalled(context, targetApp.packageName)) {
					if (callback != null)
						callback.onError(null);

					installing = false;
				} else {
					// If the install finishes after 1.2 s, checks run at 0, 0.5, 1.0 and 1.5 s, so
					// it is detected at 1.5 s.
					handler.postDelayed(this, 500);
				}
			}
		};

		handler.post(runnable);
	}

	protected void cancelInstallCheck() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	public void loadTargetApp() {
		if (!TextUtils.isEmpty(remoteConfigKey)) {
			targetApp = parseTargetApp(remoteConfigKey);

			FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
				@Override
				public void onComplete(Task<Boolean> task) {
					// Runs whether or not the fetch succeeded, so targetApp is re-read from
					// whatever config is active.
					targetApp = parseTargetApp(remoteConfigKey);
				}
			});
		}
	}

	public String getTargetName() {
		return targetApp != null ? targetApp.name : null;
	}

	public void restoreState(Save state) {
		if (state != null) {
			// If the app was installed while the state was saved, the first check reports it at
			// once.
			installing = state.installationInited;
			scheduleInstallCheck();
		}
	}

	/**
	 * Holds only the installing flag, so the restored manager must be built with its own target
	 * and callback.
	 */
	public static class Save implements Serializable {
		public final boolean installationInited;

		public Save(boolean installationInited) {
			this.installationInited = installationInited;
		}
	}

	/**
	 * Receives the error of an installation, or {@code null} once the app got installed.
	 */
	public interface InstallErrorCallback {
		void onError(Exception e);
	}
}
