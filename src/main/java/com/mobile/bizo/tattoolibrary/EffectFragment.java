/*
 * Drives the tattoo editor screen. An EffectView holds the photo and the tattoos, the left
 * drawer's options go through applyOption, and the right drawer's layers, filters and seek bars
 * act on the current tattoo. Every finished change ends in onEffectChanged, which redraws and
 * refreshes the undo bar. Seek-bar options bind a listener through attachSeekBar; the listener
 * records one undo entry per drag, and finishCurrentOption closes an open drag before a new
 * option, a layer change, an undo or a save. A retained instance reuses its EffectEditor objects
 * on recreate. After process death the tattoos are rebuilt from storage using the ids that
 * onSaveInstanceState wrote.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.mobile.bizo.common.IProgressValueConverter;
import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.undobar.UndoBarController;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tattoo editor (advanced mode: options in the left drawer, layers, filters and seek bars in
 * the right one). SimpleEffectFragment is the simple mode. Each tattoo is an EffectEditor whose
 * state is written through to its TattooStorage, so the editor comes back after a recreate.
 */
public class EffectFragment extends Fragment implements OptionsPanel.OptionFilter, TattooChooserDialogFragment.OnTattooChooserActionListener {
	/**
	 * Keys of the saved state: they are written in onSaveInstanceState and read back in
	 * onCreateView only when no retained tattoos exist.
	 */
	protected static final String TATTOO_IDS_KEY = "effectTattooIds";
	protected static final String CURRENT_LAYER_KEY = "effectCurrentLayer";
	protected static final String FILTER_KEY = "effectFilter";
	protected static final String MODE_KEY = "effectMode";
	/** TattooStorage.clearAll clears the storage of ids 0..14. */
	protected static final int MAX_TATTOOS = 15;

	public enum Mode {
		MOVE(0), ERASE(1);

		private final int value;

		Mode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Any unknown saved value falls back to MOVE instead of failing.
		 */
		public static Mode fromValue(int value) {
			for (Mode mode : values()) {
				if (mode.value == value) {
					return mode;
				}
			}
			return MOVE;
		}
	}

	/** What applying an option did: changed the picture, and whether the option was handled. */
	public static class OptionResult {
		public final boolean changed;
		public final boolean handled;

		public OptionResult(boolean changed, boolean handled) {
			this.changed = changed;
			this.handled = handled;
		}
	}

	/**
	 * The views of one button as createEffectButton finds them: the container takes the click,
	 * child 0 is the icon and child 1 the label.
	 */
	public static class EffectButton {
		public final ViewGroup container;
		public final View icon;
		public final TextFitTextView text;

		public EffectButton(ViewGroup container, View icon, TextFitTextView text) {
			this.container = container;
			this.icon = icon;
			this.text = text;
		}
	}

	/**
	 * Contract with attachSeekBar: getStartProgress places the bar when it is bound and after a
	 * reset, and onProgressChanged sees every move. onStopTracking is called both when a drag
	 * starts and when it ends, and onReset comes from the reset button.
	 */
	public interface OptionSeekBarListener {
		void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
		int getStartProgress(SeekBar seekBar);
		void onStopTracking(SeekBar seekBar, int progress);
		void onReset();
	}

	/**
	 * A seek bar that sets one float value of the current tattoo. The value before the first change
	 * of a drag is recorded as the undo entry.
	 */
	protected abstract class TattooValueListener implements OptionSeekBarListener {
		protected final IProgressValueConverter<Float> converter;
		protected final float defaultValue;
		/**
		 * True from the first recorded change until finish. This keeps one drag at a single undo
		 * entry however many progress events arrive.
		 */
		protected boolean recorded;

		protected TattooValueListener(IProgressValueConverter<Float> converter, float defaultValue) {
			this.converter = converter;
			this.defaultValue = defaultValue;
		}

		protected abstract float getValue(EffectEditor tattoo);
		protected abstract void record(EffectEditor tattoo);
		protected abstract void setValue(float value);

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The tattoo is looked up on each event, so the listener follows the current
			// selection. While the photo is selected, moves change nothing.
			EffectEditor tattoo = effectView.getCurrentTattoo();
			if (fromUser && tattoo != null) {
				if (!recorded) {
					record(tattoo);
					recorded = true;
				}
				// Conversion uses the bar's own max, so the same listener works whatever range the
				// bar has.
				setValue(converter.progressToValue(progress, seekBar.getMax()));
			}
		}

		@Override
		public int getStartProgress(SeekBar seekBar) {
			EffectEditor tattoo = effectView.getCurrentTattoo();
			// With the photo selected, the bar shows 0.
			return tattoo != null ? converter.valueToProgress(getValue(tattoo), seekBar.getMax()) : 0;
		}

		@Override
		public void onStopTracking(SeekBar seekBar, int progress) {
			finish();
		}

		@Override
		public void onReset() {
			EffectEditor tattoo = effectView.getCurrentTattoo();
			if (tattoo != null) {
				if (!recorded) {
					record(tattoo);
				}
				recorded = true;
				setValue(defaultValue);
				finish();
			}
		}

		/**
		 * Only a recorded change is reported to onEffectChanged. Clearing the flag lets the next
		 * drag record a fresh entry.
		 */
		protected void finish() {
			if (recorded) {
				recorded = false;
				onEffectChanged();
			}
		}
	}

	protected EffectView effectView;
	protected TextFitHelper textFitHelper;
	protected View hiddenButton;
	protected DrawerLayout drawerLayout;
	protected OptionsPanel optionsPanel;
	protected RightDrawerController rightDrawer;
	protected UndoBarController undoBarController;
	protected EffectButton deleteButton;
	protected EffectButton saveButton;
	/**
	 * The listener bound last. finishCurrentOption takes it out of this field and closes its open
	 * change.
	 */
	protected OptionSeekBarListener currentSeekBarListener;
	protected EffectFilter selectedFilter = EffectFilter.NONE;
	protected Mode mode = Mode.MOVE;
	/** The tattoo whose picture the chooser replaces (tattoo edit), else the chooser adds one. */
	protected EffectEditor editedTattoo;
	/** The photo, kept with the instance across a recreate of the activity. */
	protected Bitmap photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, and with it effectView, the tattoos and the photo, outlives a
		// configuration change. onCreateView relies on this to carry the old view's tattoos into
		// the new one.
		setRetainInstance(true);
	}

	protected int getLayoutResId() {
		return R.layout.effect_activity;
	}

	protected MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained instance keeps its tattoos (back from the back stack it gets no saved state)
		List<EffectEditor> previousTattoos = effectView != null ? new ArrayList<EffectEditor>(effectView.getTattoos()) : null;
		// -1 means the photo layer was selected.
		int previousLayer = effectView != null ? effectView.getCurrentIndex() : -1;
		View view = inflater.inflate(getLayoutResId(), container, false);
		textFitHelper = new TextFitHelper();
		effectView = (EffectView) view.findViewById(R.id.effect_view);
		hiddenButton = view.findViewById(R.id.effect_hidden_button);
		// A processed bitmap from the activity replaces the kept photo. Without one, the photo
		// from the previous view is reused.
		if (getMainActivity().getProcessedBitmap() != null) {
			photo = getMainActivity().getProcessedBitmap();
		}
		// Nothing is recycled because the view is new. The refresh fits the photo at once if the
		// view already has a size; otherwise onSizeChanged fits it later.
		effectView.setBaseBitmap(photo, false, true);
		// Only the end of a touch action matters here: it refreshes the buttons and the undo bar
		// through onEffectChanged.
		effectView.setActionListener(new EffectView.ActionListener() {
			@Override public void onTouchPosition(float x, float y) {}
			@Override public void onTouchStart() {}
			@Override public void onTouchEnd() {}
			@Override public void onMoveStart() {}
			@Override public void onMoveEnd() {}
			@Override public void onZoomStart() {}
			@Override public void onZoomChanged() {}
			@Override public void onZoomEnd() {}

			@Override
			public void onActionFinished() {
				onEffectChanged();
			}
		});

		// There are three cases: saved state without a retained view rebuilds each tattoo from
		// storage by id; a retained instance reuses its EffectEditor objects; otherwise the editor
		// starts empty with the photo selected.
		int currentLayer = -1;
		if (savedInstanceState != null && previousTattoos == null) {
			// Tattoos come back from their storage
			int[] ids = savedInstanceState.getIntArray(TATTOO_IDS_KEY);
			if (ids != null) {
				for (int id : ids) {
					// A tattoo whose storage can't be read is logged and skipped, so the others
					// still come back.
					try {
						effectView.addTattoo(new EffectEditor(getContext(), id));
					} catch (RuntimeException e) {
						android.util.Log.e("EffectFragment", "Tattoo " + id + " cannot be restored", e);
					}
				}
			}
			currentLayer = savedInstanceState.getInt(CURRENT_LAYER_KEY, -1);
			EffectFilter filter = (EffectFilter) savedInstanceState.getSerializable(FILTER_KEY);
			selectedFilter = filter != null ? filter : EffectFilter.NONE;
			mode = Mode.fromValue(savedInstanceState.getInt(MODE_KEY, Mode.MOVE.getValue()));
		} else if (previousTattoos != null) {
			for (EffectEditor tattoo : previousTattoos) {
				effectView.addTattoo(tattoo);
			}
			currentLayer = previousLayer;
		}
		// The filter is set in every case, so a retained selectedFilter is applied to the new view
		// too.
		effectView.setFilter(selectedFilter);

		// Null when the layout has no container with this id; refreshButtons checks for that.
		deleteButton = createEffectButton(view, AppResources.Ids.effect_delete, 0, getString(R.string.effect_delete_tattoo), new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteTattoo();
			}
		});
		saveButton = createEffectButton(view, AppResources.Ids.effect_share, 1, getString(R.string.effect_save), new OnClickListener() {
			@Override
			public void onClick(View v) {
				savePhoto();
			}
		});
		// Only advanced mode wires the drawers. Otherwise optionsPanel and rightDrawer stay null,
		// and each later use of them checks for that and is skipped.
		if (isAdvancedMode()) {
			setupDrawers(view);
		}
		effectView.setMode(mode);
		// A negative layer selects the photo. For example, -1 becomes background with index 0, and
		// 2 selects the third tattoo.
		selectLayer(currentLayer < 0, Math.max(0, currentLayer));
		return view;
	}

	protected void setupDrawers(View view) {
		drawerLayout = (DrawerLayout) view.findViewById(R.id.effect_drawer_layout);
		optionsPanel = new OptionsPanel(getContext(), drawerLayout);
		optionsPanel.getOptionsList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				OptionElement option = (OptionElement) parent.getItemAtPosition(position);
				// Separator rows only divide the list and do nothing when tapped.
				if (option.type == OptionType.SEPARATOR) {
					return;
				}
				UsageManager.incrementLeftDrawerOptionUsageCount(getContext(), option.type);
				// Closing the previous option first keeps its change apart from whatever this
				// option does.
				finishCurrentOption();
				OptionResult result = applyOption(option);
				// Seek-bar options return changed=false. Their changes reach onEffectChanged
				// through their listener at the end of a drag instead.
				if (result.changed) {
					onEffectChanged();
				}
				optionsPanel.closeDrawer();
			}
		});
		rightDrawer = new RightDrawerController(getContext(), drawerLayout);
		// List position 0 is the photo, so position 3 selects the tattoo at index 2.
		rightDrawer.getLayersList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// the photo is the first layer
				selectLayer(position == 0, position - 1);
			}
		});
		rightDrawer.getFiltersList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				applyFilter((EffectFilter) parent.getItemAtPosition(position));
			}
		});
		// The hidden button is the way into the options drawer.
		hiddenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				optionsPanel.openDrawer();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The undo bar lives as long as the view and is released in onDestroyView, while the
		// tattoos live as long as the fragment and are released in onDestroy.
		undoBarController = new UndoBarController(getActivity(), new UndoBarController.UndoListener() {
			@Override
			public void onUndo() {
				undo();
			}
		});
		adjustUndoBar(undoBarController.getUndoBar());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (shouldShowTutorial()) {
			startTutorial(TutorialManager.TutorialPart.EDITOR);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without a view there is nothing to save beyond the superclass state.
		if (effectView == null) {
			return;
		}
		List<EffectEditor> tattoos = effectView.getTattoos();
		// Only ids, the layer, the filter and the mode go into the bundle. Each tattoo's own state
		// goes to its storage, which onCreateView reads back by id.
		int[] ids = new int[tattoos.size()];
		for (int i = 0; i < ids.length; i++) {
			// the undo list is written only here
			tattoos.get(i).saveStateToStorage();
			ids[i] = tattoos.get(i).getId();
		}
		outState.putIntArray(TATTOO_IDS_KEY, ids);
		outState.putInt(CURRENT_LAYER_KEY, effectView.getCurrentIndex());
		// The enum is stored as a Serializable, and a missing value is read back as NONE.
		outState.putSerializable(FILTER_KEY, selectedFilter);
		outState.putInt(MODE_KEY, mode.getValue());
	}

	/** Leaving the editor (a retained instance isn't destroyed by a recreate) ends its tattoos. */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (effectView != null) {
			for (EffectEditor tattoo : effectView.getTattoos()) {
				tattoo.release();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Null when onViewCreated never ran or the bar was already released.
		if (undoBarController != null) {
			undoBarController.release();
			undoBarController = null;
		}
	}

	// ---- tattoos ----

	protected void addTattoo() {
		// Clearing the field makes the chooser's result add a new tattoo; editTattoo sets the
		// field again after this call.
		editedTattoo = null;
		getMainActivity().showTattooChooser(null);
	}

	@Override
	public void onTattooChosen(TattooChooserDialogFragment dialog, Tattoo tattoo, TattooCategory category) {
		// The edited tattoo counts only if it is still in the view. If it was deleted meanwhile,
		// the choice adds a new tattoo instead.
		EffectEditor edited = effectView.getTattoos().contains(editedTattoo) ? editedTattoo : null;
		editedTattoo = null;
		// A replacement keeps its id and therefore its storage slot. A new tattoo takes the lowest
		// free id, or -1 when all 15 are in use.
		int id = edited != null ? edited.getId() : getFreeTattooId();
		// A missing id, a failed load or a missing bitmap each show the same toast and leave the
		// layers untouched.
		if (id < 0 || !PictureLoader.loadTattoo(getContext(), tattoo) || tattoo.getBitmap() == null) {
			Toast.makeText(getContext(), R.string.loading_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// the editor owns the bitmap from now on
		if (edited != null) {
			edited.setPicture(tattoo, true);
		} else {
			effectView.addTattoo(new EffectEditor(getContext(), id, tattoo));
		}
		tattoo.setBitmap(null, false);
		// Selects the replaced tattoo at its old index, or the new one, which was added last.
		selectLayer(false, edited != null ? effectView.getTattoos().indexOf(edited) : effectView.getTattoos().size() - 1);
		onEffectChanged();
	}

	@Override
	public void onBuyAllClicked(TattooChooserDialogFragment dialog) {
	}

	protected int getFreeTattooId() {
		// Returns the lowest id not held by any tattoo, e.g. with ids 0, 1 and 3 in use it returns
		// 2.
		for (int id = 0; id < MAX_TATTOOS; id++) {
			boolean used = false;
			for (EffectEditor tattoo : effectView.getTattoos()) {
				used |= tattoo.getId() == id;
			}
			if (!used) {
				return id;
			}
		}
		return -1;
	}

	/** Opens the chooser to put another picture in the current tattoo's place. */
	protected void editTattoo() {
		EffectEditor tattoo = effectView.getCurrentTattoo();
		addTattoo();
		// This must come after addTattoo, which clears the field. In the other order the chooser
		// would add a tattoo instead of replacing this one. With the photo selected the value is
		// null, and the chooser adds a tattoo.
		editedTattoo = tattoo;
	}

	protected void deleteTattoo() {
		EffectEditor tattoo = effectView.getCurrentTattoo();
		if (tattoo != null) {
			// The tattoo is taken out of the view before release, and then the photo is selected;
			// the index 0 plays no part for the background.
			effectView.removeTattoo(tattoo);
			tattoo.release();
			selectLayer(true, 0);
			onEffectChanged();
		}
	}

	// ---- selection and mode ----

	public boolean isTattooSelected() {
		return effectView != null && effectView.getCurrentTattoo() != null;
	}

	public boolean isBackgroundSelected() {
		return !isTattooSelected();
	}

	/** Selects the photo (background) or the tattoo at index. */
	protected void selectLayer(boolean background, int index) {
		finishCurrentOption();
		// -1 is the view's index for the photo.
		effectView.setCurrentIndex(background ? -1 : index);
		updateTattooSelection(false);
	}

	/**
	 * Refreshes everything that depends on the selection: the options filtered by layer, the
	 * layers list and the delete button.
	 */
	protected void updateTattooSelection(boolean evenSelected) {
		refreshOptions(false);
		updateLayers();
		refreshButtons();
	}

	protected void setMode(Mode mode) {
		this.mode = mode;
		effectView.setMode(mode);
	}

	protected void updateLayers() {
		if (rightDrawer == null) {
			return;
		}
		List<BitmapItem> layers = rightDrawer.getLayers();
		layers.clear();
		layers.add(new BitmapItem(getString(R.string.effect_layer_photo), effectView.getBaseBitmap()));
		for (EffectEditor tattoo : effectView.getTattoos()) {
			layers.add(new BitmapItem(tattoo.getPictureId(), tattoo.getSourceBitmap()));
		}
		rightDrawer.setLayers(layers);
		// The offset is +1 because the list starts with the photo, so a selected photo (-1) checks
		// row 0.
		rightDrawer.getLayersList().setItemChecked(effectView.getCurrentIndex() + 1, true);
	}

	// ---- options ----

	@Override
	public boolean accepts(OptionElement element) {
		return isOptionAvailable(element);
	}

	/** Options of the photo while it is selected, tattoo options while a tattoo is. */
	public boolean isOptionAvailable(OptionElement option) {
		return option.supportedLayers.includes(isTattooSelected() ? SupportedLayers.TATTOO : SupportedLayers.PHOTO);
	}

	protected void refreshOptions(boolean rebuild) {
		if (optionsPanel != null) {
			optionsPanel.filterOptions(this);
		}
	}

	protected void refreshButtons() {
		if (deleteButton != null) {
			// INVISIBLE rather than GONE keeps the button's space, so the layout doesn't shift
			// when the selection changes.
			deleteButton.container.setVisibility(isTattooSelected() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Seek-bar options only bind a listener and report changed=false. Flips, reset and rotation
	 * change the picture at once and report changed=true. handled=false marks a tattoo-only option
	 * with no tattoo, or a type not listed here.
	 */
	protected OptionResult applyOption(OptionElement option) {
		EffectEditor tattoo = effectView.getCurrentTattoo();
		switch (option.type) {
			case LAYERS:
				if (rightDrawer != null) {
					updateLayers();
					rightDrawer.showLayersWithTitle(getString(option.nameResId));
					rightDrawer.openDrawer();
				}
				return new OptionResult(false, true);
			case ADD_TATTOO:
				addTattoo();
				return new OptionResult(false, true);
			case OPACITY:
				setSeekBarTitle(option);
				showSeekBar(new TattooValueListener(new LinearProgressFloatConverter(0f, 1f), EffectEditor.DEFAULT_TRANSPARENCY) {
					@Override protected float getValue(EffectEditor t) { return t.getTransparency(); }
					@Override protected void record(EffectEditor t) { t.recordTransparencyAction(); }
					@Override protected void setValue(float value) { effectView.setTattooTransparency(value); }
				});
				return new OptionResult(false, true);
			case HEIGHT:
				setSeekBarTitle(option);
				showSeekBar(new TattooValueListener(new LinearProgressFloatConverter(0.2f, 1f, 3f), EffectEditor.DEFAULT_SIZE_SCALE) {
					@Override protected float getValue(EffectEditor t) { return t.getHeight(); }
					@Override protected void record(EffectEditor t) { t.recordHeightAction(); }
					@Override protected void setValue(float value) { effectView.setTattooHeight(value); }
				});
				return new OptionResult(false, true);
			case WIDTH:
				setSeekBarTitle(option);
				showSeekBar(new TattooValueListener(new LinearProgressFloatConverter(0.2f, 1f, 3f), EffectEditor.DEFAULT_SIZE_SCALE) {
					@Override protected float getValue(EffectEditor t) { return t.getWidth(); }
					@Override protected void record(EffectEditor t) { t.recordWidthAction(); }
					@Override protected void setValue(float value) { effectView.setTattooWidth(value); }
				});
				return new OptionResult(false, true);
			case CONTRAST:
				setSeekBarTitle(option);
				showSeekBar(new TattooValueListener(new LinearProgressFloatConverter(0f, EffectEditor.DEFAULT_CONTRAST, 3f), EffectEditor.DEFAULT_CONTRAST) {
					@Override protected float getValue(EffectEditor t) { return t.getContrast(); }
					@Override protected void record(EffectEditor t) { t.recordContrastAction(); }
					@Override protected void setValue(float value) { effectView.setTattooContrast(value); }
				});
				return new OptionResult(false, true);
			case BRIGHTNESS:
				setSeekBarTitle(option);
				showSeekBar(new TattooValueListener(new LinearProgressFloatConverter(-0.5f, EffectEditor.DEFAULT_BRIGHTNESS, 0.5f), EffectEditor.DEFAULT_BRIGHTNESS) {
					@Override protected float getValue(EffectEditor t) { return t.getBrightness(); }
					@Override protected void record(EffectEditor t) { t.recordBrightnessAction(); }
					@Override protected void setValue(float value) { effectView.setTattooBrightness(value); }
				});
				return new OptionResult(false, true);
			case BLUR:
				setSeekBarTitle(option);
				// the blur intrinsic takes radii up to 25
				showSeekBar(new TattooValueListener(new LinearProgressFloatConverter(EffectEditor.DEFAULT_BLUR_RADIUS, 25f), EffectEditor.DEFAULT_BLUR_RADIUS) {
					@Override protected float getValue(EffectEditor t) { return t.getBlurRadius(); }
					@Override protected void record(EffectEditor t) { t.recordBlurAction(); }
					@Override protected void setValue(float value) { effectView.setTattooBlur(value); }
				});
				return new OptionResult(false, true);
			case COLOR:
				setSeekBarTitle(option);
				// The colour is set as a pair through setColors, with white first. Reset records
				// its own undo entry each time and notifies at once.
				showColorSeekBar(new OptionSeekBarListener() {
					boolean recorded;

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						EffectEditor t = effectView.getCurrentTattoo();
						if (fromUser && t != null) {
							if (!recorded) {
								t.recordColorAction();
								recorded = true;
							}
							// the colour is added to the tattoo's pixels, so black ink takes it
							effectView.setColors(EffectEditor.COLOR_WHITE, RightDrawerController.progressConverter.progressToValue(progress, seekBar.getMax()));
						}
					}

					@Override
					public int getStartProgress(SeekBar seekBar) {
						EffectEditor t = effectView.getCurrentTattoo();
						return t != null ? RightDrawerController.progressConverter.valueToProgress(t.getAddColor(), seekBar.getMax()) : 0;
					}

					@Override
					public void onStopTracking(SeekBar seekBar, int progress) {
						if (recorded) {
							recorded = false;
							onEffectChanged();
						}
					}

					@Override
					public void onReset() {
						EffectEditor t = effectView.getCurrentTattoo();
						if (t != null) {
							t.recordColorAction();
							recorded = false;
							effectView.setColors(EffectEditor.COLOR_WHITE, EffectEditor.COLOR_BLACK);
							onEffectChanged();
						}
					}
				});
				return new OptionResult(false, true);
			case FLIP_HORIZONTAL:
				// This option works only on a tattoo: with the photo selected it reports unhandled
				// and changes nothing.
				if (tattoo == null) {
					return new OptionResult(false, false);
				}
				tattoo.recordFlipHorizontalAction();
				effectView.flipHorizontal();
				return new OptionResult(true, true);
			case FLIP_VERTICAL:
				if (tattoo == null) {
					return new OptionResult(false, false);
				}
				tattoo.recordFlipVerticalAction();
				effectView.flipVertical();
				return new OptionResult(true, true);
			case RESET:
				if (tattoo == null) {
					return new OptionResult(false, false);
				}
				// the view puts a tattoo without a transform back in the middle
				tattoo.reset();
				effectView.invalidate();
				return new OptionResult(true, true);
			case ROTATE_CCW:
			case ROTATE_CW:
				// Rotation acts on the photo whichever layer is selected. The rotated bitmap
				// replaces photo, so a new view and the layers list both use it.
				effectView.rotatePhoto(option.type == OptionType.ROTATE_CW);
				photo = effectView.getBaseBitmap();
				updateLayers();
				return new OptionResult(true, true);
			case FILTERS:
				showFilters();
				return new OptionResult(false, true);
			case MENU:
				onMenuButtonClicked();
				return new OptionResult(false, true);
			case RATE:
				getMainActivity().showRateDialog(false);
				return new OptionResult(false, true);
			case SHARE:
				// Shares the store link as plain text through the system chooser.
				Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Consts.getStoreUrl(getContext()));
				startActivity(Intent.createChooser(share, getString(option.nameResId)));
				return new OptionResult(false, true);
			default:
				return new OptionResult(false, false);
		}
	}

	protected void setSeekBarTitle(OptionElement option) {
		if (rightDrawer != null) {
			rightDrawer.setTitle(getString(option.nameResId));
		}
	}

	/** Ends a seek bar drag still open, so its change gets its undo entry. */
	protected void finishCurrentOption() {
		// Only a TattooValueListener has an open change to close; any other listener is simply
		// dropped.
		OptionSeekBarListener listener = currentSeekBarListener;
		currentSeekBarListener = null;
		if (listener instanceof TattooValueListener) {
			((TattooValueListener) listener).finish();
		}
	}

	protected void onEffectChanged() {
		if (effectView == null) {
			return;
		}
		effectView.invalidate();
		refreshButtons();
		EffectEditor tattoo = effectView.getCurrentTattoo();
		if (undoBarController != null) {
			// No label is shown when the photo is selected or the tattoo has nothing to undo;
			// showUndoBar then gets null.
			String label = tattoo != null && tattoo.canUndo() ? tattoo.getActionLabel(getContext()) : null;
			undoBarController.showUndoBar(label != null ? getString(R.string.effect_undo_message, label) : null);
		}
	}

	/** Takes back the last change of the current tattoo. */
	protected void undo() {
		// Closing an open drag first clears its recorded flag, so the next drag after the undo
		// records a fresh entry.
		finishCurrentOption();
		EffectEditor tattoo = effectView.getCurrentTattoo();
		EffectProperty action = tattoo != null ? tattoo.popAction() : null;
		if (action != null) {
			action.apply(effectView);
			// For an AddAction, the layers, options and buttons are refreshed as well.
			if (action instanceof AddAction) {
				updateTattooSelection(true);
			}
			onEffectChanged();
		}
	}

	// ---- seek bars ----

	protected void showSeekBar(OptionSeekBarListener listener) {
		if (rightDrawer != null) {
			rightDrawer.showDefaultSeekBar();
			rightDrawer.openDrawer();
		}
		// Without a right drawer, the listener still becomes current but no bar is attached to it.
		bindSeekBarListener(listener);
	}

	protected void showColorSeekBar(OptionSeekBarListener listener) {
		if (rightDrawer != null) {
			rightDrawer.showColorMode();
			rightDrawer.openDrawer();
		}
		bindSeekBarListener(listener);
	}

	protected void bindSeekBarListener(OptionSeekBarListener listener) {
		currentSeekBarListener = listener;
		if (rightDrawer != null) {
			attachSeekBar(listener, rightDrawer.getSeekBar(), rightDrawer.getResetButton());
		}
	}

	/** The bar starts at the listener's value; the reset button gives the default back. */
	protected void attachSeekBar(final OptionSeekBarListener listener, final SeekBar seekBar, View resetButton) {
		// Detaching first means moving the bar to the new start value reaches neither the old
		// listener nor the new one.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgress(listener.getStartProgress(seekBar));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				listener.onProgressChanged(bar, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// What the option holds open closes before the drag changes anything: the zoom bar
				// records its one undo entry there, so it holds the zoom from before the drag.
				listener.onStopTracking(bar, bar.getProgress());
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				listener.onStopTracking(bar, bar.getProgress());
			}
		});
		if (resetButton != null) {
			resetButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onReset();
					// The bar is moved to the value the reset produced. The listener ignores this
					// move because fromUser is false.
					seekBar.setProgress(listener.getStartProgress(seekBar));
				}
			});
		}
	}

	// ---- filters ----

	protected EffectFilter getSelectedFilter() {
		return selectedFilter;
	}

	protected void applyFilter(EffectFilter filter) {
		selectedFilter = filter;
		effectView.setFilter(filter);
	}

	protected void showFilters() {
		if (rightDrawer != null) {
			rightDrawer.setTitle(getString(R.string.option_filters));
			rightDrawer.showFiltersMode();
			rightDrawer.openDrawer();
		}
	}

	// ---- buttons ----

	/** The button is the layout with the given id: an icon and a label. */
	protected EffectButton createEffectButton(View view, int id, int index, String title, OnClickListener clickListener) {
		ViewGroup container = (ViewGroup) view.findViewById(id);
		if (container == null) {
			return null;
		}
		// Child 0 is taken as the icon and child 1 as the label. A layout whose second child is
		// another view type fails this cast.
		EffectButton result = new EffectButton(container, container.getChildAt(0), (TextFitTextView) container.getChildAt(1));
		setupEffectButton(result, index, title, clickListener);
		return result;
	}

	protected void setupEffectButton(EffectButton button, int index, String title, OnClickListener clickListener) {
		button.container.setOnClickListener(clickListener);
		if (button.text != null) {
			if (title != null) {
				button.text.setText(title);
			}
			// Each label is kept to one line and registered with the helper that onCreateView
			// creates anew for each view.
			button.text.setMaxLines(1);
			textFitHelper.add(button.text);
		}
	}

	// ---- tutorial, menu, saving ----

	protected boolean shouldShowTutorial() {
		return false;
	}

	protected void startTutorial(TutorialManager.TutorialPart part) {
	}

	public void onMenuButtonClicked() {
		getActivity().onBackPressed();
	}

	public boolean isAdvancedMode() {
		return true;
	}

	protected void adjustUndoBar(UndoBarController.UndoBar undoBar) {
	}

	/** Saves the rendered picture, then shows the share dialog on it. */
	protected void savePhoto() {
		// An open drag is closed and reported before the picture is rendered.
		finishCurrentOption();
		final Bitmap result = effectView.renderResult();
		if (result == null) {
			return;
		}
		// The context is captured now because the callback may arrive after the fragment is
		// detached. The error toast still uses it, while the share dialog is shown only while
		// isAdded.
		final Context context = getActivity();
		SaveImageTask task = new SaveImageTask(context, result);
		task.setListener(new ImageLoaderCallback() {
			@Override
			public void onTaskFinished(LoadedImage task, TaskResult taskResult, Object item) {
				if (taskResult == null || !taskResult.isSuccess()) {
					Toast.makeText(context, R.string.effect_save_error, Toast.LENGTH_SHORT).show();
					return;
				}
				if (isAdded()) {
					onPhotoSaved(Consts.isProVersion(context));
					ShareDialogFragment share = new ShareDialogFragment();
					// On success the payload is the Uri of the saved image, and it is shown
					// together with the rendered bitmap.
					share.setPhoto((Uri) taskResult.getPayload(), result, true);
					share.show(getFragmentManager(), "share");
				}
			}

			@Override
			public void onProgress(String message) {
			}
		});
		task.start();
	}

	protected void onPhotoSaved(boolean isProVersion) {
	}
}
