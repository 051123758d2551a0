// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no registry serves:
// there is no remote config, so every value is empty and a fetch activates nothing.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
	private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

	public static FirebaseRemoteConfig getInstance() {
		return INSTANCE;
	}

	public String getString(String key) {
		return "";
	}

	public Task<Boolean> fetchAndActivate() {
		return Tasks.forResult(false);
	}
}
