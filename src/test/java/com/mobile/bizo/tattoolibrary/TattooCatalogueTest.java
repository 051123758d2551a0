/*
 * Tests the tattoo chooser over the shipped catalogue as `MainActivity` opens it. A recording
 * fragment sits in the content container in place of the editor and collects the tattoos that the
 * chooser's answer delivers. Chooser rows are checked through its adapter's `visibleItems`, which
 * mix category headers with tattoos. Single rows are bound straight from the adapter, without a
 * RecyclerView layout pass. This lets the tests read a thumbnail's lock and click a tattoo that is
 * not on screen.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tattoo chooser over the shipped catalogue, opened and answered through MainActivity as the
 * editor uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class TattooCatalogueTest {

	/** Stands for the editor on screen: it receives the tattoo the host hands on. */
	public static class RecordingEditor extends Fragment implements TattooChooserDialogFragment.OnTattooChooserActionListener {
		/**
		 * Each chosen tattoo is added in order. An empty list means the chooser never delivered a
		 * choice.
		 */
		final List<Tattoo> chosen = new ArrayList<Tattoo>();

		@Override
		public void onTattooChosen(TattooChooserDialogFragment dialog, Tattoo tattoo, TattooCategory category) {
			chosen.add(tattoo);
		}

		@Override
		public void onBuyAllClicked(TattooChooserDialogFragment dialog) {
		}
	}

	private MainActivity activity;
	private RecordingEditor editor;

	@Before
	public void setUp() {
		// Started as a recreated activity: the editor is the screen on top, not the menu.
		activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
		editor = new RecordingEditor();
		// `commitNow` puts the recorder in the content container at once, so it is already on top
		// when the chooser opens and answers.
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, editor).commitNow();
	}

	private TattooChooserDialogFragment openChooser() {
		// The idle lets the chooser's dialog fragment commit, so the tag lookup below finds it.
		activity.showTattooChooser(null);
		shadowOf(Looper.getMainLooper()).idle();
		return (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TATTOO_CHOOSER_TAG);
	}

	private List<Tattoo> visibleTattoos(TattooChooserDialogFragment chooser) {
		List<Tattoo> result = new ArrayList<Tattoo>();
		// Headers and other non-tattoo rows are skipped, so counts here are tattoos only.
		for (Object item : chooser.tattooAdapter.visibleItems) {
			if (item instanceof Tattoo) {
				result.add((Tattoo) item);
			}
		}
		return result;
	}

	private RecyclerView.ViewHolder bind(TattooChooserDialogFragment chooser, String name) {
		TattooChooserDialogFragment.TattooGridAdapter adapter = chooser.tattooAdapter;
		for (int i = 0; i < adapter.getItemCount(); i++) {
			Object item = adapter.visibleItems.get(i);
			if (item instanceof Tattoo && name.equals(((Tattoo) item).getName())) {
				// A throwaway `FrameLayout` serves as parent. The holder is created and bound for
				// just this one position. A name that is not visible, for example one filtered out
				// by search, ends in the `AssertionError`.
				RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(i));
				adapter.bindViewHolder(holder, i);
				return holder;
			}
		}
		throw new AssertionError("No tattoo " + name);
	}

	@Test
	public void chooserListsShippedCategories() {
		TattooChooserDialogFragment chooser = openChooser();

		List<String> titles = new ArrayList<String>();
		for (TattooCategory category : chooser.tattooAdapter.getCategories()) {
			titles.add(category.getLocalizedTitle(activity));
		}
		// Ordered by categoryPriority_<c>; then the custom category (create entry) and, last, the
		// promotion of the pro tattoos.
		assertEquals("[Animals, Flowers, Symbols, My tattoos, Promotion]", titles.toString());
		// Twelve tattoos in total across all categories, the create entry included.
		assertEquals(12, visibleTattoos(chooser).size());
		// Index 3 is "My tattoos"; its first item is the create entry, named `CUSTOM_TYPE`.
		assertEquals(PicturesManager.CUSTOM_TYPE, ((Tattoo) chooser.tattooAdapter.getCategories().get(3).getItems().get(0)).getName());
	}

	@Test
	public void tagSearchNarrowsTheGrid() {
		TattooChooserDialogFragment chooser = openChooser();

		// The grid is filtered as soon as the text changes; no idle is needed before the checks.
		chooser.searchView.setText("lo");

		Set<String> names = new HashSet<String>();
		for (Tattoo tattoo : visibleTattoos(chooser)) {
			names.add(tattoo.getName());
		}
		// "lo" matches rose and heart and nothing else; a set is compared, so order does not
		// count. The four rows below are those two tattoos plus two headers, so the two sit in
		// different categories.
		assertEquals(new HashSet<String>(java.util.Arrays.asList("rose", "heart")), names);
		// Only the categories of the matching tattoos keep their headers.
		assertEquals(4, chooser.tattooAdapter.getItemCount());

		chooser.searchView.setText("");
		// Clearing the text restores all twelve.
		assertEquals(12, visibleTattoos(chooser).size());
	}

	@Test
	public void proTattooIsLockedForFreeUserAndCannotBeChosen() {
		TattooChooserDialogFragment chooser = openChooser();

		TattooChooserDialogFragment.TattooGridAdapter.TattooViewHolder lion = (TattooChooserDialogFragment.TattooGridAdapter.TattooViewHolder) bind(chooser, "lion");
		// For a free user, the pro lion's thumbnail carries a lock.
		assertNotNull(lion.thumb.getLockBitmap());
		// A click on the locked tile delivers nothing, and the chooser stays open.
		lion.itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(editor.chosen.isEmpty());
		assertTrue(chooser.isAdded());

		// A free tattoo has no lock, and premium lifts the lock of the pro one.
		assertNull(((TattooChooserDialogFragment.TattooGridAdapter.TattooViewHolder) bind(chooser, "cat")).thumb.getLockBitmap());
		// The lock is decided at bind time, so binding again after the switch to pro shows it
		// gone.
		Consts.setProVersion(activity, true);
		assertNull(((TattooChooserDialogFragment.TattooGridAdapter.TattooViewHolder) bind(chooser, "lion")).thumb.getLockBitmap());
	}

	@Test
	public void freeTattooChosenComesBackToTheEditor() {
		TattooChooserDialogFragment chooser = openChooser();

		// Rose is free: the click delivers it to the recorder.
		bind(chooser, "rose").itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, editor.chosen.size());
		assertEquals("rose", editor.chosen.get(0).getName());
		assertTrue(editor.chosen.get(0).isFree());
		// After a choice is made, the chooser is removed.
		assertFalse(chooser.isAdded());
	}
}
