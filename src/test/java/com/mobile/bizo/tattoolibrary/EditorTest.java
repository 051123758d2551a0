package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The tattoo editor through its own screens: a photo (200x200, grey) gets a 40x40 tattoo, black on
 * its left half and clear on its right, which lands on the photo's middle at 100x100 photo pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	/**
	 * An opaque light grey, 192 in each channel; tests compare pixels to it exactly.
	 */
	private static final int GREY = 0xFFC0C0C0;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private File tattooFile;

	@Before
	public void start() throws Exception {
		// Setup without a saved state starts on the menu.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		// A device creates the app's content providers at start; Robolectric does it on first use.
		// Picasso.get() (the tutorial pages) needs PicassoProvider.
		activity.getContentResolver().acquireContentProviderClient(activity.getPackageName() + ".com.squareup.picasso").close();
		Bitmap tattoo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// Only columns 0 to 19 are painted; a new ARGB_8888 bitmap is fully transparent, so the
		// right half stays clear.
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 20; x++) {
				tattoo.setPixel(x, y, Color.BLACK);
			}
		}
		tattooFile = new File(activity.getFilesDir(), "test_tattoo.png");
		try (FileOutputStream out = new FileOutputStream(tattooFile)) {
			tattoo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void idle() {
		// Each idle advances one second of looper time, enough for posted renders and animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the drawer's slide frames (Robolectric draws no frames that would drive them). */
	private static void settle(DrawerLayout drawers) {
		// 60 frames of 16 ms cover about a second of slide.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawers.computeScroll();
		}
	}

	private EffectFragment openEditor(boolean advanced) {
		// The stored method decides which editor showEffectEditor opens, simple or advanced.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(SettingsFragment.getAppMethodKey(activity),
				advanced ? SettingsFragment.ADVANCED_METHOD : SettingsFragment.SIMPLE_METHOD).commit();
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(GREY);
		// The editor takes the photo from processedBitmap.
		activity.processedBitmap = photo;
		activity.showEffectEditor();
		idle();
		return editor();
	}

	private EffectFragment editor() {
		Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(fragment instanceof EffectFragment);
		return (EffectFragment) fragment;
	}

	/** Add tattoo opens the chooser, and the tattoo chosen there goes onto the photo. */
	private void addTattoo(Runnable clickAdd) {
		clickAdd.run();
		idle();
		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TATTOO_CHOOSER_TAG);
		assertNotNull(chooser);
		// Calls the chooser's result directly, as a tap on a tattoo in the grid would.
		activity.onTattooChosen(chooser, new FilePicture(tattooFile, "test", true, 0, false, false), null);
		idle();
	}

	private static boolean isInk(int color) {
		// Grey's 192 fails the check; black at 0.8 opacity over grey gives 0.2 × 192 ≈ 38 per
		// channel and passes.
		return Color.red(color) < 60 && Color.green(color) < 60 && Color.blue(color) < 60;
	}

	private static int pixel(EffectFragment editor, int x, int y) {
		return editor.effectView.renderResult().getPixel(x, y);
	}

	private static void clickOption(SimpleEffectFragment editor, OptionElement.OptionType type) {
		int position = -1;
		// The last matching position wins; -1 stays when the type isn't shown.
		for (int i = 0; i < editor.tattooOptionAdapter.getItemCount(); i++) {
			if (editor.tattooOptionAdapter.filteredOptions.get(i).type == type) {
				position = i;
			}
		}
		assertTrue("option " + type + " shown", position >= 0);
		// Only a laid-out row has a view holder, so the row is scrolled in first.
		editor.optionsList.scrollToPosition(position);
		idle();
		RecyclerView.ViewHolder holder = editor.optionsList.findViewHolderForAdapterPosition(position);
		holder.itemView.performClick();
		idle();
	}

	/** A drag of the seek bar by the user to the given progress. */
	/** Slides the bar's thumb by finger from the far end to the given progress. */
	private static void drag(SeekBar seekBar, int progress) {
		// The thumb's target is left padding plus the track's share. For example, width 300 with
		// 20 px padding on each side gives a 260 px track; progress 50 of 100 then lands at x =
		// 150.
		float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		float y = seekBar.getHeight() / 2f;
		// The finger starts at the end farther from the target, so the move always changes the
		// progress.
		slide(seekBar, progress < seekBar.getMax() / 2 ? seekBar.getWidth() : 0, y,
				seekBar.getPaddingLeft() + track * progress / seekBar.getMax(), y);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is returned to the pool once dispatched.
		event.recycle();
	}

	/** A finger on the view at (fromX, fromY) that moves to (toX, toY) and lifts. */
	static void slide(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
		// Idling after the lift lets the view's posted updates and renders run.
		idle();
	}

	/** Chooses erase and rubs the photo point (x, y) out. */
	private static void erase(SimpleEffectFragment editor, float x, float y) {
		clickOption(editor, OptionElement.OptionType.ERASE);
		float[] point = { x, y };
		// Photo coordinates become view coordinates through the editor's base matrix.
		editor.effectView.getBaseCurrentMatrix().mapPoints(point);
		touch(editor.effectView, MotionEvent.ACTION_DOWN, point[0], point[1]);
		touch(editor.effectView, MotionEvent.ACTION_UP, point[0], point[1]);
	}

	private SimpleEffectFragment openSimpleWithTattoo() {
		SimpleEffectFragment editor = (SimpleEffectFragment) openEditor(false);
		// the tutorial shows on first use and goes when closed
		assertEquals(View.VISIBLE, editor.tutorialContainer.getVisibility());
		editor.tutorialCloseButton.performClick();
		assertEquals(View.GONE, editor.tutorialContainer.getVisibility());
		assertEquals(GREY, pixel(editor, 75, 100));
		addTattoo(() -> editor.addTattooButton.performClick());
		// the tattoo's ink at its default opacity (0.8) over the photo
		assertTrue(isInk(pixel(editor, 75, 100)));
		return editor;
	}

	@Test
	public void chosenTattooLandsOnPhotoAndOpacityIsUndone() {
		SimpleEffectFragment editor = openSimpleWithTattoo();
		// Kept so the first undo can be checked against the full ink.
		int ink = pixel(editor, 75, 100);
		assertEquals(GREY, pixel(editor, 125, 100));
		assertEquals(GREY, pixel(editor, 40, 100));

		clickOption(editor, OptionElement.OptionType.OPACITY);
		assertEquals(View.VISIBLE, editor.seekBarContainer.getVisibility());
		// At 50 the pixel is a mix: neither ink nor plain grey.
		drag(editor.seekBar, 50);
		int half = pixel(editor, 75, 100);
		assertFalse(isInk(half));
		assertNotEquals(GREY, half);

		// The first undo takes back the opacity change.
		editor.getView().findViewById(R.id.simple_effect_undo_container).performClick();
		assertEquals(ink, pixel(editor, 75, 100));
		// the first undo entry is the add itself: the tattoo leaves the photo
		editor.getView().findViewById(R.id.simple_effect_undo_container).performClick();
		assertEquals(GREY, pixel(editor, 75, 100));
		assertTrue(editor.effectView.getTattoos().isEmpty());
	}

	@Test
	public void zoomBarDragIsUndoneInOneStep() {
		SimpleEffectFragment editor = openSimpleWithTattoo();
		clickOption(editor, OptionElement.OptionType.ZOOM);
		// the finger takes the bar to its left end: the tattoo shrinks to the photo's middle
		float y = editor.seekBar.getHeight() / 2f;
		// The finger starts mid-bar, so the move is a real drag and not a tap.
		slide(editor.seekBar, editor.seekBar.getWidth() / 2f, y, 0, y);
		assertEquals(GREY, pixel(editor, 75, 100));

		// The whole drag is one undo entry, so a single undo brings back the full size.
		editor.getView().findViewById(R.id.simple_effect_undo_container).performClick();
		assertTrue(isInk(pixel(editor, 75, 100)));
		assertEquals(1, editor.effectView.getTattoos().size());
	}

	@Test
	public void sizeFlipColourAndBlurChangeTheTattoo() {
		SimpleEffectFragment editor = openSimpleWithTattoo();

		clickOption(editor, OptionElement.OptionType.WIDTH);
		// At width 0 the tattoo's left part no longer reaches x 75, while x 95 still holds ink.
		drag(editor.seekBar, 0);
		assertEquals(GREY, pixel(editor, 75, 100));
		assertTrue(isInk(pixel(editor, 95, 100)));
		editor.resetButton.performClick();
		assertTrue(isInk(pixel(editor, 75, 100)));

		clickOption(editor, OptionElement.OptionType.HEIGHT);
		drag(editor.seekBar, 0);
		// At height 0 the tattoo no longer reaches y 60, while the middle row keeps ink.
		assertEquals(GREY, pixel(editor, 75, 60));
		assertTrue(isInk(pixel(editor, 75, 100)));
		editor.resetButton.performClick();

		clickOption(editor, OptionElement.OptionType.FLIP);
		editor.getView().findViewById(R.id.effect_simple_options_details_flip_hor).performClick();
		// The horizontal flip moves the black half to the right: 75 turns grey and 125 turns to
		// ink. The second click flips it back.
		assertEquals(GREY, pixel(editor, 75, 100));
		assertTrue(isInk(pixel(editor, 125, 100)));
		editor.getView().findViewById(R.id.effect_simple_options_details_flip_hor).performClick();

		clickOption(editor, OptionElement.OptionType.COLOR);
		drag(editor.seekBar, 1100);
		int coloured = pixel(editor, 75, 100);
		assertTrue(Color.red(coloured) > 200 && Color.green(coloured) < 60);
		editor.resetButton.performClick();
		assertTrue(isInk(pixel(editor, 75, 100)));

		// x 97 lies close to the black half's edge, where blur mixes in clear pixels; x 75 lies
		// far enough from the edge to stay ink.
		assertTrue(isInk(pixel(editor, 97, 100)));
		// no option list shows blurOption; it runs through the same seek bar as the others
		editor.finishCurrentOption();
		editor.applyOption(OptionsPanel.blurOption);
		drag(editor.seekBar, 100);
		assertFalse(isInk(pixel(editor, 97, 100)));
		assertTrue(isInk(pixel(editor, 75, 100)));

		// tattoo edit puts the chosen picture in the tattoo's place, with the tattoo's blur
		clickOption(editor, OptionElement.OptionType.TATTOO);
		// The replacement keeps the single tattoo slot, and the blur carries over, as the pixel at
		// 97 shows.
		addTattoo(() -> editor.getView().findViewById(R.id.effect_simple_options_details_tattoo_edit).performClick());
		assertEquals(1, editor.effectView.getTattoos().size());
		assertFalse(editor.effectView.getTattoos().get(0).isLoading());
		assertFalse(isInk(pixel(editor, 97, 100)));
	}

	@Test
	public void eraseRemovesPixelsAndUndoBringsThemBack() {
		SimpleEffectFragment editor = openSimpleWithTattoo();
		erase(editor, 75, 100);
		// Choosing erase switches the view into erase mode.
		assertEquals(EffectFragment.Mode.ERASE, editor.effectView.getMode());
		assertEquals(GREY, pixel(editor, 75, 100));
		// Erasing reaches only near the touched point, so (55, 60) keeps its ink.
		assertTrue(isInk(pixel(editor, 55, 60)));

		// Reset, undo and undo again: the reset returns the ink, the first undo removes it again,
		// and the second undoes the erase.
		editor.getView().findViewById(R.id.effect_simple_options_details_eraser_reset).performClick();
		assertTrue(isInk(pixel(editor, 75, 100)));
		editor.getView().findViewById(R.id.simple_effect_undo_container).performClick();
		assertEquals(GREY, pixel(editor, 75, 100));
		editor.getView().findViewById(R.id.simple_effect_undo_container).performClick();
		assertTrue(isInk(pixel(editor, 75, 100)));
	}

	@Test
	public void stateComesBackAfterRecreate() {
		SimpleEffectFragment editor = openSimpleWithTattoo();
		// a reset clears the tattoo's storage; what is erased after it must still come back
		erase(editor, 75, 140);
		clickOption(editor, OptionElement.OptionType.TATTOO);
		editor.getView().findViewById(R.id.effect_simple_options_details_tattoo_reset).performClick();
		assertTrue(isInk(pixel(editor, 75, 140)));
		erase(editor, 75, 60);
		assertEquals(GREY, pixel(editor, 75, 60));
		clickOption(editor, OptionElement.OptionType.OPACITY);
		drag(editor.seekBar, 50);
		clickOption(editor, OptionElement.OptionType.FLIP);
		editor.getView().findViewById(R.id.effect_simple_options_details_flip_hor).performClick();
		// The full 200x200 render is kept, to be compared pixel for pixel after the recreate.
		int[] before = new int[200 * 200];
		editor.effectView.renderResult().getPixels(before, 0, 200, 0, 0, 200, 200);

		controller.recreate();
		idle();
		EffectFragment restored = editor();
		assertEquals(1, restored.effectView.getTattoos().size());
		int[] after = new int[200 * 200];
		restored.effectView.renderResult().getPixels(after, 0, 200, 0, 0, 200, 200);
		for (int i = 0; i < before.length; i++) {
			assertEquals("pixel " + i, before[i], after[i]);
		}
		// the erased spot, flipped with the tattoo
		assertEquals(GREY, after[60 * 200 + 125]);
		// the undo history came back too: the flip, then the opacity
		restored.undo();
		// With the flip undone, the black half is back on the left, so 125 is grey.
		assertEquals(GREY, restored.effectView.renderResult().getPixel(125, 100));
		restored.undo();
		// Undoing the opacity brings back the full ink, but the erase came earlier and stays.
		assertTrue(isInk(restored.effectView.renderResult().getPixel(75, 100)));
		assertEquals(GREY, restored.effectView.renderResult().getPixel(75, 60));
	}

	@Test
	public void advancedModeOpensItsDrawers() {
		EffectFragment editor = openEditor(true);
		assertFalse(editor instanceof SimpleEffectFragment);
		DrawerLayout drawers = (DrawerLayout) editor.getView().findViewById(R.id.effect_drawer_layout);
		View left = drawers.findViewById(R.id.left_drawer);
		View right = drawers.findViewById(R.id.right_drawer);

		// The hidden button opens the left drawer.
		editor.hiddenButton.performClick();
		settle(drawers);
		assertTrue(drawers.isDrawerOpen(left));
		ListView options = (ListView) drawers.findViewById(R.id.options_list);
		// only photo options while no tattoo is chosen
		int addPosition = positionOf(options, OptionElement.OptionType.ADD_TATTOO);
		assertEquals(-1, positionOf(options, OptionElement.OptionType.OPACITY));

		addTattoo(() -> options.performItemClick(null, addPosition, addPosition));
		assertTrue(isInk(pixel(editor, 75, 100)));
		editor.hiddenButton.performClick();
		settle(drawers);
		// Once a tattoo is on the photo, the list also offers OPACITY.
		int opacity = positionOf(options, OptionElement.OptionType.OPACITY);
		options.performItemClick(null, opacity, opacity);
		settle(drawers);
		// Picking an option swaps the drawers: the right one opens and the left one closes.
		assertTrue(drawers.isDrawerOpen(right));
		assertFalse(drawers.isDrawerOpen(left));
		assertEquals(View.VISIBLE, drawers.findViewById(R.id.right_seekbar_container).getVisibility());
		// a finger drags the bar from the top down to its middle, and the thumb follows it
		VerticalSeekBar bar = (VerticalSeekBar) drawers.findViewById(R.id.right_seekbar);
		slide(bar, bar.getWidth() / 2f, 0, bar.getWidth() / 2f, bar.getHeight() / 2f);
		assertFalse(isInk(pixel(editor, 75, 100)));
		// the bar is drawn turned, so its thumb runs along its height
		assertEquals(bar.getHeight() / 2f, bar.getThumb().getBounds().exactCenterX(), bar.getHeight() / 10f);

		int layers = positionOf(options, OptionElement.OptionType.LAYERS);
		options.performItemClick(null, layers, layers);
		idle();
		ListView layersList = (ListView) drawers.findViewById(R.id.layers_list);
		assertEquals(View.VISIBLE, layersList.getVisibility());
		assertEquals(2, layersList.getAdapter().getCount());
	}

	private static int positionOf(ListView list, OptionElement.OptionType type) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((OptionElement) list.getAdapter().getItem(i)).type == type) {
				return i;
			}
		}
		// -1 means the list doesn't offer that option.
		return -1;
	}
}
