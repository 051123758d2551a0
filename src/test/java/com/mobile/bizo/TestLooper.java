package com.mobile.bizo;

import static org.junit.Assert.assertTrue;

import com.mobile.bizo.common.ConfigDataManager;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Lets the main looper, background tasks and WorkManager's delays run until a condition holds. */
public final class TestLooper {
	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void runUntil(Condition condition) throws Exception {
		// At most 600 rounds of 100 ms looper time plus a 25 ms real sleep: about 15 s real time
		// and 60 s of looper time.
		for (int i = 0; i < 600 && !condition.holds(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		// The condition is checked once more, so one met in the last round still passes.
		assertTrue("timed out", condition.holds());
	}

	/** Starts a config download with a listener and runs until its entries are stored. */
	public static void runDownload(Consumer<ConfigDataManager.ConfigDataListener> download) throws Exception {
		// An array, so the anonymous listener can set the flag.
		final boolean[] persisted = { false };
		download.accept(new ConfigDataManager.ConfigDataListener() {
			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
				// The entries are returned unchanged, so all of them get stored.
				return entries;
			}

			@Override
			public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
				persisted[0] = true;
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDataManager manager) {
			}
		});
		runUntil(() -> persisted[0]);
	}
}
