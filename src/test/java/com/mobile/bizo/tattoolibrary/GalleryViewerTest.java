/*
 * Tests the gallery of saved photos and the photo viewer under Robolectric. Photos are saved with
 * SaveImageTask.saveImage before the activity is built, 1.1 s apart, so the newest-first order is
 * fixed. openGallery presses the gallery menu button and returns the grid. shownPhoto waits until
 * the viewer holds a bitmap. swipeRight sends a fast drag across the viewer to move to a
 * neighbouring photo. The two photos are 50 and 30 pixels wide, so bitmap widths tell which one is
 * shown. The other checks read adapter item Uris, dialog and toast text, and
 * AdAppCatalog.getAllImages.
 */
package com.mobile.bizo.tattoolibrary;

import static com.mobile.bizo.TestLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The gallery of saved photos and the photo viewer, with two photos saved by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewerTest {
	/**
	 * Built inside each test, after any photos that test needs have been saved.
	 */
	private MainActivity activity;

	/**
	 * The fragment in the activity's content container is the screen on top.
	 */
	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * The looper first runs whatever start-up work falls due within one second, and only then is
	 * the gallery button pressed.
	 */
	private GridView openGallery() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.menu_gallery).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ((GalleryFragment) current()).getView().findViewById(R.id.galleryView);
	}

	private Bitmap shownPhoto() throws Exception {
		// Loading is asynchronous, so runUntil keeps checking until the top screen is the viewer
		// and its bitmap is set.
		runUntil(() -> current() instanceof ResultPhotoFragment && ((ResultPhotoFragment) current()).getBitmap() != null);
		return ((ResultPhotoFragment) current()).getBitmap();
	}

	/**
	 * DOWN at x 10, MOVEs to 150 and then 290 within 60 ms, UP at 290, all at y 100: a quick
	 * 280-pixel drag to the right.
	 */
	private void swipeRight(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 150, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 290, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 290, 100, 0));
	}

	@Test
	public void galleryListsViewsSwipesAndDeletesSavedPhotos() throws Exception {
		// The 1100 ms sleep puts the two saves in different seconds; media store times are kept in
		// whole seconds, so newer-first then has a defined order.
		Uri first = SaveImageTask.saveImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888));
		Thread.sleep(1100);
		Uri second = SaveImageTask.saveImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Newest first.
		GridView grid = openGallery();
		assertEquals(2, grid.getAdapter().getCount());
		// Item 0 is the later save, the 30x60 photo, and item 1 is the earlier 50x40 one.
		assertEquals(second, ((AdAppCatalog.AdAppItem) grid.getAdapter().getItem(0)).uri);
		assertEquals(first, ((AdAppCatalog.AdAppItem) grid.getAdapter().getItem(1)).uri);

		// The viewer opens the second item, the first photo; a swipe goes to the one before it.
		grid.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, shownPhoto().getWidth());
		// From item 1, a swipe to the right goes to item 0, the 30-pixel-wide photo.
		swipeRight(((ResultPhotoFragment) current()).effectView);
		runUntil(() -> ((ResultPhotoFragment) current()).getBitmap() != null && ((ResultPhotoFragment) current()).getBitmap().getWidth() == 30);
		assertEquals(second, ((ResultPhotoFragment) current()).currentPhotoUri);

		// Delete asks first, then removes the photo and shows the one left.
		current().getView().findViewById(R.id.photo_delete).performClick();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, shownPhoto().getWidth());
		// The catalog must now list only the first photo, so the delete reached storage and not
		// just the view.
		List<AdAppCatalog.AdAppItem> left = AdAppCatalog.getAllImages(activity);
		assertEquals(1, left.size());
		assertEquals(first, left.get(0).uri);
		// Going back shows the gallery again, and its grid must have shrunk to one item.
		activity.getSupportFragmentManager().popBackStackImmediate();
		GridView shrunk = ((GalleryFragment) current()).getView().findViewById(R.id.galleryView);
		assertEquals(1, shrunk.getAdapter().getCount());
	}

	@Test
	public void publishTextFollowsTheSwipedPhoto() throws Exception {
		SaveImageTask.saveImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888));
		Thread.sleep(1100);
		SaveImageTask.saveImage(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		openGallery().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, shownPhoto().getWidth());
		ResultPhotoFragment viewer = (ResultPhotoFragment) current();

		// Publish the first photo: sign in, accept the terms.
		viewer.middleButton.performClick();
		// The publish button starts an account pick for a result. It is answered with an account
		// name, and then the terms dialog is accepted.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.photo_published), viewer.middleText.getText().toString());

		// Swiped to the unpublished photo, then on round to the published one.
		swipeRight(viewer.effectView);
		runUntil(() -> viewer.getBitmap() != null && viewer.getBitmap().getWidth() == 30);
		assertEquals(activity.getString(R.string.photo_publish), viewer.middleText.getText().toString());
		swipeRight(viewer.effectView);
		runUntil(() -> viewer.getBitmap() != null && viewer.getBitmap().getWidth() == 50);
		assertEquals(activity.getString(R.string.photo_published), viewer.middleText.getText().toString());
	}

	@Test
	public void emptyGalleryShowsMessage() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No photos are saved, yet the gallery screen must still open and show the no-photos
		// toast.
		activity.onGallerySelected(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(current() instanceof GalleryFragment);
		assertEquals(activity.getString(R.string.gallery_no_photos), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thumbnailFromAStreamIsDecodedWhole() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		File png = new File(activity.getCacheDir(), "thumb.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Single-element array and latch let the listener, which may run on another thread, hand
		// back its bitmap. Both onLoaded and onError count down, so the await ends on failure too.
		// In that case loaded[0] stays null and the size checks fail.
		final Bitmap[] loaded = new Bitmap[1];
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		new BitmapLoader(activity, 1024 * 1024).loadStream(new java.io.FileInputStream(png), "thumb", new BitmapLoader.LoadListener() {
			@Override
			public void onLoaded(Object key, Bitmap bitmap) {
				loaded[0] = bitmap;
				done.countDown();
			}

			@Override
			public void onError(Object key, Exception error) {
				done.countDown();
			}

			@Override
			public boolean shouldLoad(Object key) {
				return true;
			}
		});
		assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
		// The full 40x30 size shows the stream was decoded whole, not scaled down.
		assertEquals(40, loaded[0].getWidth());
		assertEquals(30, loaded[0].getHeight());
	}

	@Test
	public void mediaStorePhotosSortByTheirTimeWithFilePhotos() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A file photo given a time one hour back. A media store entry with DATE_MODIFIED now, in
		// seconds, where the file time is in milliseconds. getAllImages must compare the two on
		// one scale and put the media store photo first.
		File old = new File(AdAppCatalog.createJpegFile(activity).getPath());
		assertTrue(old.createNewFile());
		old.setLastModified(System.currentTimeMillis() - 3600 * 1000L);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "new.jpg");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, AdAppCatalog.getRelativePicturesPath(activity));
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		Uri recent = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		List<AdAppCatalog.AdAppItem> photos = AdAppCatalog.getAllImages(activity);
		assertEquals(recent, photos.get(0).uri);
		assertEquals(Uri.fromFile(old), photos.get(1).uri);
	}
}
