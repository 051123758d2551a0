package com.mobile.bizo.tattoolibrary;

import static com.mobile.bizo.TestLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Save and share: the editor's save writes the edited photo, the share dialog opens on it and
 * sends it to a share target.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		PhotoInTest.clearFileProviderCache();
		// A returning user: the editor's tutorial has been seen.
		SettingsFragment.setTutorialEnabled(RuntimeEnvironment.getApplication(), false);
		UsageManager.setSimpleTutorialEverShowed(RuntimeEnvironment.getApplication(), true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idle until the start-up work is done, before any test step runs.
		shadowOf(Looper.getMainLooper()).idle();
		// One app that takes shared images.
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "test.share";
		target.activityInfo.name = "test.share.ShareActivity";
		// Exactly one app takes image/png shares.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), target);
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private ShareDialogFragment save(EffectFragment editor) throws Exception {
		// The click goes to the save button's container.
		editor.saveButton.container.performClick();
		// Saving runs asynchronously, so this waits until the share fragment exists and its dialog
		// is built.
		runUntil(() -> fragment("share") != null && ((ShareDialogFragment) fragment("share")).getDialog() != null);
		return (ShareDialogFragment) fragment("share");
	}

	private static Bitmap decode(ContentResolver resolver, Uri uri) throws Exception {
		// Content streams are left open: the test JVM cannot close descriptor-backed streams.
		return BitmapFactory.decodeStream(resolver.openInputStream(uri));
	}

	/** Same colour, give or take JPEG's loss. */
	private static boolean near(int expected, int actual) {
		// The allowed gap is below 24 on each channel: 232 against white's 255 passes, 231 fails.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
	}

	@Test
	public void editedPhotoIsSavedSharedAndListedNewestFirst() throws Exception {
		// A white 60x40 photo in the editor, with a tattoo on it.
		Bitmap white = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		File photo = new File(activity.getCacheDir(), "white.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			white.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.loadPhoto(Uri.fromFile(photo));
		runUntil(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof EffectFragment);
		EffectFragment editor = (EffectFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Tattoo counted before saving, so the saved file must include it.
		editor.onTattooChosen(null, activity.getPicturesManager().findMiddleTattoo(), null);
		assertEquals(1, editor.effectView.getTattoos().size());

		ShareDialogFragment share = save(editor);
		Bitmap saved = decode(activity.getContentResolver(), share.photoUri);
		assertEquals(60, saved.getWidth());
		assertEquals(40, saved.getHeight());
		// The tattoo sits in the middle of the photo, and its pixels are in the file there; a corner stays white.
		int tattoo = editor.effectView.renderResult().getPixel(30, 20);
		assertFalse(near(Color.WHITE, tattoo));
		assertTrue(near(tattoo, saved.getPixel(30, 20)));
		assertTrue(near(Color.WHITE, saved.getPixel(0, 0)));

		// The only share target takes the photo as a readable content uri.
		share.upperOptionSecond.performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A content uri, so the receiving app can read the photo.
		assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
		assertEquals(60, decode(activity.getContentResolver(), stream).getWidth());

		// A second save is a second photo, listed first.
		share.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// More than a second between saves, so the two photos have distinct times and sort newest
		// first.
		Thread.sleep(1100);
		ShareDialogFragment second = save(editor);
		// The second save writes a new photo instead of overwriting the first.
		assertNotEquals(share.photoUri, second.photoUri);
		List<AdAppCatalog.AdAppItem> photos = AdAppCatalog.getAllImages(activity);
		assertEquals(2, photos.size());
		assertEquals(second.photoUri, photos.get(0).uri);
		assertEquals(share.photoUri, photos.get(1).uri);

		// The menu button goes back to the main menu.
		second.menuView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MenuFragment);
	}
}
