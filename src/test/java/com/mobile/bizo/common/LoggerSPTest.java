/*
 * Checks that a LoggerSP with a limit of 3 keeps only the newest entries, and that a new instance
 * on the same preferences carries on from the last id.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerSPTest {

	@Test
	public void keepsOnlyTheNewestEntriesAndResumesNumbering() {
		Context context = RuntimeEnvironment.getApplication();
		LoggerSP logger = new LoggerSP(context, "log", 3);
		for (int i = 0; i < 5; i++) {
			logger.log("line " + i);
		}
		SharedPreferences prefs = context.getSharedPreferences("log", Context.MODE_PRIVATE);
		// Five logs are numbered 000000 to 000004; with a limit of 3, ids 000000 and 000001 are
		// dropped and 000002 to 000004 remain.
		assertFalse(prefs.contains("LoggerSP_000001"));
		assertTrue(prefs.getString("LoggerSP_000004", "").endsWith(" : line 4"));
		assertEquals(4, new LoggerSP(context, "log", 3).getLastEntryId());
	}
}
