/*
 * Drives the create-your-own-tattoo flow under Robolectric with native graphics, so the pixels it
 * checks are really drawn. Each test writes a bitmap to the cache as a PNG and opens the tattoo
 * chooser. It then clicks the chooser entry that is a Tattoo named CUSTOM_TYPE, answers the
 * GET_CONTENT request with the file's Uri and waits for the create-tattoo fragment. The tests then
 * move the threshold or the selection and press confirm. They check the files under customTattoos,
 * the latest toast, or the chooser's custom category. Screens appear through posted work, so every
 * lookup goes through waitForFragment rather than a single find.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * "Create your own tattoo": from the chooser's create entry, through the picked image, the
 * threshold screen and the save, back to the chooser's custom category.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateTattooTest {

	/**
	 * Kept as a field so a test can recreate the activity; after a recreate the activity field
	 * must be read again from it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Started as a recreated activity: the editor is the screen on top, not the menu.
		controller = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
		activity = controller.get();
	}

	/**
	 * Moves the main looper's clock on by 100 ms and runs every task due in that time, which
	 * includes posted fragment transactions and delayed callbacks.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Polls up to 200 rounds; each round advances the looper 100 ms and sleeps 20 ms of real time
	 * for other threads. A match needs the tag, a created view and an instance other than `other`.
	 * Passing the pre-recreate fragment as `other` makes the caller wait for its replacement.
	 * After about 20 s of looper time it fails with an AssertionError.
	 */
	private Fragment waitForFragment(String tag, Fragment other) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null && fragment != other && fragment.getView() != null) {
				return fragment;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("No fragment " + tag);
	}

	/** Picks the image through the chooser's create entry and returns the create-tattoo screen. */
	private CreateTattooFragment createFrom(Bitmap image) throws Exception {
		// PNG is lossless, so the light and dark levels drawn by the test reach the screen
		// unchanged; the quality argument has no effect for PNG.
		File file = new File(activity.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		activity.showTattooChooser(null);
		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) waitForFragment(MainActivity.TATTOO_CHOOSER_TAG, null);
		TattooChooserDialogFragment.TattooGridAdapter adapter = chooser.tattooAdapter;
		// Walks visibleItems until it finds a Tattoo whose name is CUSTOM_TYPE; the loop has no
		// other stop, so the chooser must list that entry.
		int createIndex = 0;
		while (!(adapter.visibleItems.get(createIndex) instanceof Tattoo)
				|| !PicturesManager.CUSTOM_TYPE.equals(((Tattoo) adapter.visibleItems.get(createIndex)).getName())) {
			createIndex++;
		}
		// The holder is made and bound straight from the adapter, so the click works whether or
		// not the grid has laid that item out.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(createIndex));
		adapter.bindViewHolder(holder, createIndex);
		holder.itemView.performClick();

		// The click must have started a GET_CONTENT pick. The reply is RESULT_OK with the file Uri
		// as data, as if the user had picked that file.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return (CreateTattooFragment) waitForFragment(MainActivity.CREATE_TATTOO_TAG, null);
	}

	private static Bitmap black(int width, int height) {
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		return image;
	}

	private File[] savedTattoos() {
		return new File(activity.getFilesDir(), "customTattoos").listFiles();
	}

	/**
	 * The 40x40 square at level 20 sits in the middle of a 200x200 ground at level 240. A
	 * threshold of 128 falls between the two, so the square becomes ink and the ground becomes
	 * clear. The saved file must be opaque and dark at its centre, and fully transparent at (1,
	 * 1).
	 */
	@Test
	public void createdTattooKeepsTheShapeAndAppearsInTheCustomTab() throws Exception {
		// A dark square on a light ground.
		Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.rgb(240, 240, 240));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(20, 20, 20));
		canvas.drawRect(80, 80, 120, 120, paint);
		CreateTattooFragment fragment = createFrom(image);
		// The screen must have finished loading the picked image before its controls are used.
		assertTrue(fragment.ready);

		fragment.thresholdBar.setProgress(128);
		fragment.confirmButton.performClick();
		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) waitForFragment(MainActivity.TATTOO_CHOOSER_TAG, null);

		File[] saved = savedTattoos();
		assertEquals(1, saved.length);
		java.io.FileInputStream in = new java.io.FileInputStream(saved[0]);
		Bitmap tattoo = BitmapFactory.decodeStream(in);
		in.close();
		int center = tattoo.getPixel(tattoo.getWidth() / 2, tattoo.getHeight() / 2);
		assertEquals(255, Color.alpha(center));
		assertTrue(Color.red(center) < 60);
		assertEquals(0, Color.alpha(tattoo.getPixel(1, 1)));

		assertNotNull(chooser.customTattoosTab);
		// The test relies on the custom category being at position 3 and on the new file being
		// that category's second item.
		TattooCategory custom = chooser.tattooAdapter.getCategories().get(3);
		assertEquals("custom", custom.getId());
		assertEquals(saved[0], ((FilePicture) custom.getItems().get(1)).getFile());
	}

	/**
	 * A 480x200 picture fitted without stretching fills only a horizontal band of the view. The
	 * bottom edge is dragged up as far as it goes, then the selection is dragged to y 0, where
	 * there is no picture. Confirm must then show the invalid-area toast and save nothing.
	 */
	@Test
	public void selectionOffTheFittedPictureGivesTheMessage() throws Exception {
		// A wide picture keeps its shape, so the view's top shows none of it.
		CreateTattooFragment fragment = createFrom(black(480, 200));
		Rect area = fragment.imageView.screenSelectedArea;
		// the bottom edge goes up as far as it may, then the whole selection to the top
		EditorTest.slide(fragment.imageView, area.centerX(), area.bottom, area.centerX(), 0);
		EditorTest.slide(fragment.imageView, area.centerX(), area.centerY(), area.centerX(), 0);

		fragment.confirmButton.performClick();

		assertEquals(activity.getString(R.string.create_tattoo_invalid_area), ShadowToast.getTextOfLatestToast());
		assertEquals(0, savedTattoos().length);
	}

	@Test
	public void createScreenComesBackAfterRecreate() throws Exception {
		// The saved tattoo after the recreate shows that the picked image and the screen survive
		// it; the old fragment is passed so the wait skips it.
		CreateTattooFragment before = createFrom(black(200, 200));

		controller.recreate();
		activity = controller.get();
		CreateTattooFragment fragment = (CreateTattooFragment) waitForFragment(MainActivity.CREATE_TATTOO_TAG, before);
		fragment.confirmButton.performClick();

		waitForFragment(MainActivity.TATTOO_CHOOSER_TAG, null);
		assertEquals(1, savedTattoos().length);
	}

	/**
	 * With a 1x40 picture the selection has zero width, so confirm gives the same invalid-area
	 * message and writes no file.
	 */
	@Test
	public void emptyAreaGivesTheMessage() throws Exception {
		// One pixel wide: the selected area has no width.
		CreateTattooFragment fragment = createFrom(black(1, 40));

		fragment.confirmButton.performClick();

		assertEquals(activity.getString(R.string.create_tattoo_invalid_area), ShadowToast.getTextOfLatestToast());
		assertEquals(0, savedTattoos().length);
	}
}
