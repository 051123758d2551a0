/*
 * Drives MainActivity's upgrade dialog through its neutral button into the unlock-code dialog,
 * types a key, confirms, and checks what reached the ReplacementServer. A well-formed key produces
 * one request that carries the key as parameter k and ends in the server-error toast. A key with
 * spaces and punctuation produces no request at all. In both cases the app stays non-pro.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.mobile.bizo.server.ReplacementServer;
import com.mobile.bizo.tattoolibrary.Consts;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade dialog's Unlock: the Batch code always fails, then the key goes to the key server
 * (the local replacement, which knows no key).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnlockKeyTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ReplacementServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server rooted in a fresh temporary folder, and tearDown stops it.
		server = ReplacementServer.create(0, folder.getRoot()).start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void enterKey(String key) {
		AlertDialog upgrade = activity.showUpgradeToFullVersionWithUnlockDialog("pro_subscription", false, null, "tattoo");
		// The neutral button opens the unlock-code dialog, which becomes the latest dialog once
		// the main looper runs.
		upgrade.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog batch = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(batch).getView()).setText(key);
		batch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void keyIsSentToTheKeyServerAndRefused() throws Exception {
		enterKey("ABCD1234");
		// Polls up to 200 times, sleeping 25 ms and draining the main looper each round, so the
		// outcome is reported before the assertions run; the wait is about five seconds at most.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(1, server.received.size());
		assertEquals("/KluczeMobile/index.php", server.received.get(0).path);
		assertEquals("ABCD1234", server.received.get(0).query.get("k"));
		// The refusal is reported with the Batch reason kept first (API not available).
		assertEquals(activity.getString(R.string.batch_unlock_server_error), ShadowToast.getTextOfLatestToast());
		assertFalse(Consts.isProVersion(activity));
	}

	@Test
	public void malformedKeyNeverLeavesTheDevice() throws Exception {
		enterKey("AB CD-12!");
		// No request is expected, so a short fixed wait replaces polling; an empty received list
		// then shows the key was rejected before anything was sent.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(server.received.isEmpty());
		assertEquals(activity.getString(R.string.batch_unlock_server_error), ShadowToast.getTextOfLatestToast());
		assertFalse(Consts.isProVersion(activity));
	}
}
