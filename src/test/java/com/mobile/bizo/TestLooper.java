package com.mobile.bizo;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Lets the main looper, background tasks and WorkManager's delays run until a condition holds. */
public final class TestLooper {
	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void runUntil(Condition condition) throws Exception {
		for (int i = 0; i < 600 && !condition.holds(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.holds());
	}
}
