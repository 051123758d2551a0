package com.mobile.bizo.tattoolibrary;

import static com.mobile.bizo.TestLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Photo in: Start, the source dialog, a gallery app's answer, the load, and the editor on the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoInTest {
	private MainActivity activity;

	/** FileProvider keeps the folders of the first test in a static cache; each test has its own. */
	static void clearFileProviderCache() throws Exception {
		// getDeclaredField throws NoSuchFieldException if FileProvider has no field by this name.
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	@Before
	public void start() throws Exception {
		clearFileProviderCache();
		// A returning user: the editor's tutorial has been seen.
		SettingsFragment.setTutorialEnabled(RuntimeEnvironment.getApplication(), false);
		UsageManager.setSimpleTutorialEverShowed(RuntimeEnvironment.getApplication(), true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu clicks closer than the menu's click delay to the start of time are ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A gallery app that answers image picks.
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "test.gallery";
		gallery.activityInfo.name = "test.gallery.PickActivity";
		// Only this app answers image picks, so the pick must name its package, as pickFromGallery
		// checks.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
	}

	/** A gallery photo: a MediaStore item whose content stream is served as a gallery app does. */
	private Uri galleryPhoto(final byte[] content) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.jpg");
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The DATA column gives the file path behind the new item; the test writes the photo bytes
		// there.
		Cursor cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		cursor.moveToFirst();
		final String path = cursor.getString(0);
		cursor.close();
		// The item's folder may not exist yet.
		new java.io.File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(content);
		}
		// Each read opens the file anew, so the photo can be read more than once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(path);
			} catch (FileNotFoundException e) {
				// The supplier cannot throw a checked exception, so a missing file becomes a
				// RuntimeException.
				throw new RuntimeException(e);
			}
		});
		return uri;
	}

	/** Start → gallery in the source dialog → the gallery app returns uri. */
	private void pickFromGallery(Uri uri) {
		activity.findViewById(R.id.menu_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PhotoSourceDialog dialog = (PhotoSourceDialog) activity.getSupportFragmentManager().findFragmentByTag("photoSourceDialog");
		dialog.getDialog().findViewById(R.id.menu_source_gallery_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The started intent carries the actual pick in EXTRA_INTENT.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("test.gallery", pick.getPackage());
		// The result answers the started intent, so it reaches the request that started the pick.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private Fragment currentFragment() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void pickedPhotoOpensEditorRotatedByExif() throws Exception {
		// 40x30 with a red top left corner, tagged "rotate 90 degrees clockwise".
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLACK);
		// Pixels i % 10, i / 10 for i below 100 fill the 10x10 square at x 0-9, y 0-9.
		for (int i = 0; i < 100; i++) {
			photo.setPixel(i % 10, i / 10, Color.RED);
		}
		java.io.File file = new java.io.File(activity.getCacheDir(), "exif.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Uri uri = galleryPhoto(java.nio.file.Files.readAllBytes(file.toPath()));

		pickFromGallery(uri);
		runUntil(() -> currentFragment() instanceof EffectFragment);

		Bitmap loaded = activity.getProcessedBitmap();
		// The rotation swaps the sides: 40x30 becomes 30x40.
		assertEquals(30, loaded.getWidth());
		assertEquals(40, loaded.getHeight());
		// clockwise puts the top left corner at the top right; the other way would put it at the bottom left
		assertTrue(Color.red(loaded.getPixel(25, 4)) > 200);
		assertTrue(Color.red(loaded.getPixel(4, 35)) < 60);
		// The editor shows the very bitmap the activity holds.
		assertTrue(((EffectFragment) currentFragment()).effectView.getBaseBitmap() == loaded);
	}

	@Test
	public void unreadablePhotoShowsLoadingErrorAndAppStaysUsable() throws Exception {
		// A gallery item whose file is gone.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Cursor cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		cursor.moveToFirst();
		// Deleting the item's file makes reading it fail.
		new java.io.File(cursor.getString(0)).delete();
		cursor.close();

		pickFromGallery(uri);
		// The load fails asynchronously, so the wait is for the toast.
		runUntil(() -> ShadowToast.getLatestToast() != null);

		assertEquals(activity.getString(R.string.loading_error), ShadowToast.getTextOfLatestToast());
		assertNull(activity.getProcessedBitmap());
		assertTrue(currentFragment() instanceof MenuFragment);
		// Start works again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.menu_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("photoSourceDialog"));
	}
}
