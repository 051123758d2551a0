/*
 * Builds the simplified tattoo editing screen. It has a horizontal row of option cells, a details
 * area below it that shows one panel at a time (seek bar, tattoo actions, erase, flip or filters),
 * and a paged tutorial overlay. Picking a cell runs applyOption, which opens a panel for the four
 * options declared here and hands every other option to the parent class. showDetailsPanel keeps
 * at most one panel visible and switches between move and erase mode as the erase panel appears or
 * disappears. One seek bar is shared by zoom, the parent's 0–100 controls and the color bar, so
 * its drawables and range are swapped before each use.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.tattoo.two.FilterSimpleList;
import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.undobar.UndoBarController;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class SimpleEffectFragment extends EffectFragment {
	/**
	 * Bundle key under which onSaveInstanceState stores the selected option cell; onCreateView
	 * reads it back into savedOption.
	 */
	protected static final String OPTIONS_LIST_KEY = "optionsListSelection";
	/**
	 * In applyOption, the FLIP, TATTOO, ERASE and ZOOM types of these four options only open a
	 * panel or the zoom bar and never report a change.
	 */
	public static final OptionElement flipOption = new OptionElement(AppResources.StringRes.option_flip, AppResources.Drawables.option_flip, OptionType.FLIP, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
	public static final OptionElement tattooOption = new OptionElement(AppResources.StringRes.option_tattoo, AppResources.Drawables.option_tattoo, OptionType.TATTOO, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
	public static final OptionElement eraseOption = new OptionElement(AppResources.StringRes.option_erase, AppResources.Drawables.option_erase, OptionType.ERASE, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
	public static final OptionElement zoomOption = new OptionElement(AppResources.StringRes.option_zoom, AppResources.Drawables.option_zoom, OptionType.ZOOM, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);

	protected RecyclerView optionsList;
	protected ViewGroup detailsContainer;
	protected ViewGroup filtersContainer;
	protected ViewGroup tattooContainer;
	protected ViewGroup seekBarContainer;
	protected ViewGroup eraseContainer;
	protected ViewGroup flipContainer;
	protected OptionSeekBar seekBar;
	protected View resetButton;
	protected SimpleOptionAdapter tattooOptionAdapter;
	protected FilterAdapter2 filterAdapter;
	protected FilterSimpleList filtersList;
	protected View addTattooButton;
	/**
	 * A selection restored from saved state, kept until onResume reapplies it, then set to null so
	 * it is applied only once.
	 */
	protected OptionElement savedOption;
	protected ViewGroup tutorialContainer;
	protected ViewPager tutorialPager;
	protected ViewGroup tutorialUpperBar;
	protected CircleIndicator tutorialIndicator;
	protected View tutorialCloseButton;
	protected View tutorialNextButton;

	/**
	 * colorSeekBarThumb and colorProgressDrawable serve the color bar; progressDrawable and
	 * thumbDrawable hold the seek bar's layout drawables so that prepareSeekBar can put them back
	 * afterwards.
	 */
	protected Drawable colorSeekBarThumb;
	protected Drawable progressDrawable;
	protected Drawable thumbDrawable;
	protected Drawable colorProgressDrawable;

	/**
	 * Its three bounds are overwritten from the effect view before every mapping, so the
	 * constructor values matter only until the first use.
	 */
	protected LinearProgressFloatConverter zoomConverter = new LinearProgressFloatConverter(0.5f, 1.0f, 2.0f);

	/**
	 * Shows the shared seek bar with a range of 0 to 1000 and maps drags onto the effect view's
	 * zoom through zoomConverter.
	 */
	protected void showZoomControls() {
		prepareSeekBar(new OptionSeekBarListener() {

			// Ensures the transform is recorded and onEffectChanged fires at most once for each
			// zoom bar shown, whether tracking stops or reset is pressed first.
			boolean pending = true;

			private void finishOnce() {
				if (pending) {
					pending = false;
					EffectEditor currentTattoo = effectView.getCurrentTattoo();
					if (currentTattoo != null) {
						currentTattoo.recordTransformAction();
					}
					onEffectChanged();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Calls to setProgress from updateZoomProgress also reach this callback, with
				// fromUser false; skipping those keeps a pinch zoom from being written back into
				// the view.
				if (fromUser) {
					// The bounds are read again on every drag, using the same values as
					// zoomProgress, so that progress-to-zoom and zoom-to-progress stay inverse to
					// each other.
					zoomConverter.setMinValue(effectView.getMinZoom());
					zoomConverter.setMiddleValue(1.0f);
					zoomConverter.setMaxValue(effectView.getMaxZoom());
					effectView.setCurrentZoom(zoomConverter.progressToValue(progress, seekBar.getMax()));
				}
			}

			@Override
			public int getStartProgress(SeekBar seekBar) {
				return zoomProgress(seekBar);
			}

			@Override
			public void onStopTracking(SeekBar seekBar, int progress) {
				finishOnce();
			}

			@Override
			public void onReset() {
				// finishOnce runs before the zoom is set back to the original value, so the
				// pending record and notification are not lost.
				finishOnce();
				effectView.setCurrentZoom(effectView.getOrgZoom());
			}
		}, 1000);
	}

	/**
	 * Turns the effect view's current zoom into a position within the bar's current max. Both the
	 * zoom bar's start position and pinch updates use it.
	 */
	protected int zoomProgress(SeekBar seekBar) {
		zoomConverter.setMinValue(effectView.getMinZoom());
		zoomConverter.setMiddleValue(1.0f);
		zoomConverter.setMaxValue(effectView.getMaxZoom());
		return zoomConverter.valueToProgress(effectView.getCurrentZoom(), seekBar.getMax());
	}

	/**
	 * With showOnlyOnce true (close button, last page, menu button), the setting is switched off
	 * and the tutorial is marked as shown, so shouldShowTutorial returns false from then on. With
	 * false, only the overlay is hidden.
	 */
	protected void hideTutorial(boolean showOnlyOnce) {
		tutorialContainer.setVisibility(View.GONE);
		if (showOnlyOnce) {
			SettingsFragment.setTutorialEnabled(getContext(), false);
			UsageManager.setSimpleTutorialEverShowed(getContext(), true);
		}
	}

	/**
	 * The first line break is removed from the label because the text is limited to one line. The
	 * label is then registered with the given TextFitHelper, which the caller shares across one
	 * group of buttons.
	 */
	protected void setupDetailButton(ViewGroup container, int iconDrawable, int textString, TextFitHelper textFitHelper, OnClickListener clickListener) {
		ImageView icon = (ImageView)container.findViewById(AppResources.Ids.simple_option_detail_button_icon);
		TextFitTextView text = (TextFitTextView)container.findViewById(AppResources.Ids.simple_option_detail_button_text);
		container.setOnClickListener(clickListener);
		icon.setImageResource(iconDrawable);
		String textValue = getString(textString);
		textValue = textValue.replaceFirst("\n", "");
		text.setMaxLines(1);
		text.setText(textValue);
		textFitHelper.add(text);
	}

	/**
	 * Reset clears the eraser and notifies a change. Close only acts when the option adapter
	 * exists: it clears the selected cell and hides every panel, and hiding the erase panel
	 * switches the editor back to move mode.
	 */
	protected void setupEraserButtons(View detailsLayout) {
		detailsLayout.findViewById(AppResources.Ids.effect_simple_options_details_eraser_reset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				effectView.resetEraser();
				onEffectChanged();
			}
		});
		detailsLayout.findViewById(AppResources.Ids.effect_simple_options_details_eraser_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tattooOptionAdapter != null) {
					tattooOptionAdapter.selectOption(null);
					showDetailsPanel(null);
				}
			}
		});
	}

	/**
	 * The click goes through applyOption just like a tap on a list cell, and calls onEffectChanged
	 * only when the result's changed flag is set.
	 */
	protected void setupOptionButton(ViewGroup container, int iconDrawable, int textString, final OptionElement option, TextFitHelper textFitHelper) {
		setupDetailButton(container, iconDrawable, textString, textFitHelper, new OnClickListener() {
			@Override
			public void onClick(View v) {
				OptionResult result = applyOption(option);
				if (result.changed) {
					onEffectChanged();
				}
			}
		});
	}

	protected void setupFlipButtons(View detailsLayout) {
		// Both flip buttons share one helper, separate from the tattoo buttons' helper.
		TextFitHelper textFitHelper = new TextFitHelper();
		setupOptionButton((ViewGroup)detailsLayout.findViewById(AppResources.Ids.effect_simple_options_details_flip_hor), AppResources.Drawables.option_flip_horizontal, AppResources.StringRes.option_flip_horizontal, OptionsPanel.flipHorizontalOption, textFitHelper);
		setupOptionButton((ViewGroup)detailsLayout.findViewById(AppResources.Ids.effect_simple_options_details_flip_ver), AppResources.Drawables.option_flip_vertical, AppResources.StringRes.option_flip_vertical, OptionsPanel.flipVerticalOption, textFitHelper);
	}

	/**
	 * Uses the inherited textFitHelper field rather than a local one, so the menu label is fitted
	 * together with the parent's texts.
	 */
	protected void setupMenuButton(View mainLayout) {
		ViewGroup menuContainer = (ViewGroup)mainLayout.findViewById(AppResources.Ids.simple_effect_menu_container);
		menuContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuButtonClicked();
			}
		});
		TextFitTextView menuText = (TextFitTextView)mainLayout.findViewById(AppResources.Ids.simple_effect_menu_text);
		textFitHelper.add(menuText);
	}

	@Override
	protected int getLayoutResId() {
		return AppResources.LayoutRes.effect_simple_activity;
	}

	/**
	 * Must run after seekBar is found and before any color bar is shown. Otherwise the saved
	 * defaults would be the color drawables, and prepareSeekBar would restore the wrong ones.
	 */
	protected void setupColorSeekBar() {
		progressDrawable = seekBar.getProgressDrawable();
		thumbDrawable = seekBar.getThumb();
		colorSeekBarThumb = getResources().getDrawable(AppResources.Drawables.right_drawer_color_seekbar_thumb);
		// The gradient needs the laid-out width. The listener waits until width > 0, builds the
		// drawable once, then removes itself. If the color bar is shown before that,
		// colorProgressDrawable is still null.
		seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int width = seekBar.getWidth();
				if (width > 0) {
					Shader shader = new LinearGradient(0, 0, width, 0, new int[] { 0xFF000000, 0xFF0000FF,
							0xFF00FF00, 0xFF00FFFF, 0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF }, null, Shader.TileMode.CLAMP);
					// A 15 dp radius in pixels is used for all eight values (x and y for four
					// corners). For example, at a density of 2.0 this gives 30 px.
					final int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
					float[] radiuses = new float[8];
					Arrays.fill(radiuses, radius);
					ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radiuses, null, null));
					Paint paint = drawable.getPaint();
					paint.setShader(shader);
					colorProgressDrawable = drawable;
					seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	/**
	 * Builds the overlay every time, even when it will be hidden, so that startTutorial can show
	 * it later without further setup.
	 */
	protected void setupTutorial(View mainLayout) {
		tutorialContainer = (ViewGroup)mainLayout.findViewById(AppResources.Ids.effect_simple_tutorialContainer);
		// Consume all touches so nothing below the tutorial reacts
		tutorialContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		TutorialPagerAdapter tutorialAdapter = new TutorialPagerAdapter(getContext());
		tutorialPager = (ViewPager)mainLayout.findViewById(AppResources.Ids.effect_simple_tutorialPager);
		tutorialPager.setAdapter(tutorialAdapter);
		// The gap between pages is a third of the screen width; on a 1080 px wide screen that is
		// 360 px.
		tutorialPager.setPageMargin(getResources().getDisplayMetrics().widthPixels / 3);
		tutorialUpperBar = (ViewGroup)mainLayout.findViewById(AppResources.Ids.effect_simple_tutorialUpperBarContainer);
		tutorialIndicator = (CircleIndicator)mainLayout.findViewById(AppResources.Ids.effect_simple_tutorialIndicator);
		tutorialIndicator.setViewPager(tutorialPager);
		tutorialCloseButton = mainLayout.findViewById(AppResources.Ids.effect_simple_tutorialClose);
		tutorialCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTutorial(true);
			}
		});
		tutorialNextButton = mainLayout.findViewById(AppResources.Ids.effect_simple_tutorialNext);
		final Runnable nextPageAction = new Runnable() {
			@Override
			public void run() {
				// The last page has index count minus 1. For example, with 4 pages index 3 closes
				// the tutorial for good instead of advancing.
				boolean lastPage = tutorialPager.getCurrentItem() >= tutorialPager.getAdapter().getCount() - 1;
				if (lastPage) {
					hideTutorial(true);
				} else {
					tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
				}
			}
		};
		tutorialNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPageAction.run();
			}
		});
		// Tapping a page does the same as the Next button.
		tutorialAdapter.setOnPageClickListener(new TutorialPagerAdapter.OnPageClickListener() {
			@Override
			public void onPageClick(int position) {
				nextPageAction.run();
			}
		});
		// hideTutorial(false) only hides the overlay and leaves the settings untouched.
		if (!shouldShowTutorial()) {
			hideTutorial(false);
		}
	}

	@Override
	protected OptionResult applyOption(OptionElement option) {
		OptionType optionType = option.type;
		if (optionType == OptionType.FLIP) {
			showFlipOptions();
			return new OptionResult(false, true);
		} else if (optionType == OptionType.TATTOO) {
			showTattooOptions();
			return new OptionResult(false, true);
		} else if (optionType == OptionType.ERASE) {
			showEraseOptions();
			return new OptionResult(false, true);
		} else if (optionType == OptionType.ZOOM) {
			showZoomControls();
			return new OptionResult(false, true);
		}
		return super.applyOption(option);
	}

	protected void setupTattooButtons(View detailsLayout) {
		TextFitHelper textFitHelper = new TextFitHelper();
		setupDetailButton((ViewGroup)detailsLayout.findViewById(AppResources.Ids.effect_simple_options_details_tattoo_edit), AppResources.Drawables.option_tattoo_edit, AppResources.StringRes.effect_edit, textFitHelper, new OnClickListener() {
			@Override
			public void onClick(View v) {
				editTattoo();
			}
		});
		setupDetailButton((ViewGroup)detailsLayout.findViewById(AppResources.Ids.effect_simple_options_details_tattoo_reset), AppResources.Drawables.option_tattoo_reset, AppResources.StringRes.option_reset, textFitHelper, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset goes through applyOption, so it is handled like a list option and only
				// notifies when something changed.
				OptionResult result = applyOption(OptionsPanel.resetOption);
				if (result.changed) {
					onEffectChanged();
				}
			}
		});
		setupDetailButton((ViewGroup)detailsLayout.findViewById(AppResources.Ids.effect_simple_options_details_tattoo_delete), AppResources.Drawables.option_tattoo_delete, AppResources.StringRes.simple_effect_delete_tattoo, textFitHelper, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a delete, the selected cell is cleared and all panels are hidden, since
				// the tattoo the panel acted on is gone.
				deleteTattoo();
				if (tattooOptionAdapter != null) {
					tattooOptionAdapter.selectOption(null);
					showDetailsPanel(null);
				}
			}
		});
	}

	protected void showEraseOptions() {
		showDetailsPanel(eraseContainer);
	}

	protected void showFlipOptions() {
		showDetailsPanel(flipContainer);
	}

	/**
	 * Passing null hides every panel. Panels are set INVISIBLE rather than GONE, which keeps their
	 * space in the layout. Any container that is still null is skipped.
	 */
	protected void showDetailsPanel(View panel) {
		// The erase panel's visibility is captured before the loop changes it. It stays null only
		// when eraseContainer is null, and it is only unboxed inside the same null check.
		Boolean erasePanelVisibility = null;
		if (eraseContainer != null) {
			erasePanelVisibility = eraseContainer.getVisibility() == View.VISIBLE;
		}
		for (View v : new View[] { seekBarContainer, filtersContainer, flipContainer, tattooContainer, eraseContainer }) {
			if (v != null) {
				v.setVisibility(panel == v ? View.VISIBLE : View.INVISIBLE);
			}
		}
		// Switch between move and erase mode when the erase panel gets hidden or shown
		if (eraseContainer != null) {
			// Example: erase is visible and flipContainer is requested, so erase becomes invisible
			// and the mode returns to MOVE. If erase is already visible and requested again,
			// neither branch runs and the mode is kept.
			if (erasePanelVisibility && eraseContainer.getVisibility() != View.VISIBLE) {
				setMode(Mode.MOVE);
			} else if (!erasePanelVisibility && eraseContainer.getVisibility() == View.VISIBLE) {
				setMode(Mode.ERASE);
			}
		}
	}

	protected void showTattooOptions() {
		showDetailsPanel(tattooContainer);
	}

	@Override
	protected EffectButton createEffectButton(View view, int id, int index, String title, OnClickListener clickListener) {
		if (id == AppResources.Ids.effect_delete) {
			ViewGroup container = (ViewGroup)view.findViewById(AppResources.Ids.simple_effect_delete_tattoo_container);
			View icon = view.findViewById(AppResources.Ids.simple_effect_delete_tattoo);
			TextFitTextView text = (TextFitTextView)view.findViewById(AppResources.Ids.simple_effect_delete_tattoo_text);
			EffectButton result = new EffectButton(container, icon, text);
			title = getString(AppResources.StringRes.simple_effect_delete_tattoo);
			setupEffectButton(result, index, title, clickListener);
			return result;
		} else if (id == AppResources.Ids.effect_share) {
			ViewGroup container = (ViewGroup)view.findViewById(AppResources.Ids.simple_effect_share_container);
			View icon = view.findViewById(AppResources.Ids.simple_effect_share);
			TextFitTextView text = (TextFitTextView)view.findViewById(AppResources.Ids.simple_effect_share_text);
			EffectButton result = new EffectButton(container, icon, text);
			setupEffectButton(result, index, title, clickListener);
			return result;
		}
		return null;
	}

	protected void showTutorial() {
		// Always starts from the first page, without a scroll animation.
		tutorialPager.setCurrentItem(0, false);
		tutorialContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean shouldShowTutorial() {
		// True while the setting is on, or while the tutorial has never been marked as shown;
		// hideTutorial(true) clears both conditions.
		return SettingsFragment.isTutorialEnabled(getActivity()) || !UsageManager.isSimpleTutorialEverShowed(getContext());
	}

	@Override
	public void onMenuButtonClicked() {
		// While the tutorial is visible, the menu button closes it for good instead of opening the
		// menu.
		if (tutorialContainer.getVisibility() == View.VISIBLE) {
			hideTutorial(true);
		} else {
			super.onMenuButtonClicked();
		}
	}

	@Override
	public boolean isAdvancedMode() {
		return false;
	}

	@Override
	public boolean isOptionAvailable(OptionElement option) {
		// Rate and share are withheld while a tattoo is selected and fall back to the parent's
		// rule otherwise.
		if ((option == OptionsPanel.rateOption || option == OptionsPanel.shareOption) && isTattooSelected()) {
			return false;
		} else {
			return super.isOptionAvailable(option);
		}
	}

	@Override
	protected void showColorSeekBar(OptionSeekBarListener listener) {
		// The listener is detached before the drawables and range change, so these changes reach
		// no old listener. The parent then binds the new one.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgressDrawable(colorProgressDrawable);
		seekBar.setThumb(colorSeekBarThumb);
		seekBar.setMax(1791);
		showDetailsPanel(seekBarContainer);
		super.showColorSeekBar(listener);
	}

	@Override
	protected void refreshOptions(boolean rebuild) {
		// A rebuild clears the cell selection. Afterwards the still-selected option is applied
		// again so that its panel matches the refreshed state; with no selection, every panel is
		// hidden.
		super.refreshOptions(rebuild);
		if (tattooOptionAdapter != null) {
			tattooOptionAdapter.filterOptions(this);
			if (rebuild) {
				tattooOptionAdapter.selectOption(null);
			}
			OptionElement option = tattooOptionAdapter.getSelectedOption();
			if (option != null) {
				applyOption(option);
			} else {
				showDetailsPanel(null);
			}
		}
	}

	@Override
	protected void undo() {
		// After the parent undoes, a seek bar that is open for a selected tattoo is rebuilt by
		// reapplying its option, so the bar shows the state after the undo.
		super.undo();
		boolean seekBarShown = seekBarContainer != null && seekBarContainer.getVisibility() == View.VISIBLE;
		OptionElement selectedOption = tattooOptionAdapter != null ? tattooOptionAdapter.getSelectedOption() : null;
		if (isTattooSelected() && seekBarShown && selectedOption != null) {
			applyOption(selectedOption);
		}
	}

	@Override
	protected void showSeekBar(OptionSeekBarListener listener) {
		// Seek-bar options from the parent use a range of 0 to 100 and the default drawables.
		prepareSeekBar(listener, 100);
	}

	@Override
	protected void bindSeekBarListener(OptionSeekBarListener listener) {
		// Connects the listener to this layout's seek bar and reset button before the parent's own
		// binding.
		attachSeekBar(listener, seekBar, resetButton);
		super.bindSeekBarListener(listener);
	}

	@Override
	protected void onPhotoSaved(boolean isProVersion) {
		super.onPhotoSaved(isProVersion);
		// Records one save under the event name of the simple screen.
		MainActivity.logEvent(getContext(), "photo_save_simple", 1L);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The saved option is read from the bundle here but only applied in onResume, after the
		// views and adapters exist.
		savedOption = savedInstanceState != null ? (OptionElement)savedInstanceState.getSerializable(OPTIONS_LIST_KEY) : null;
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The first touch picks a layer. An empty spot selects the background (index 0) unless it
		// is already selected. A tattoo that is not the current selection is selected by its index
		// in the tattoo list, and an index of -1 is ignored.
		effectView.setFirstMoveTouchLayerSelect(true);
		effectView.setFirstMoveTouchCallback(new EffectView.FirstMoveTouchCallback() {
			@Override
			public void onFirstMoveTouch(EffectEditor clickedTattoo, EffectEditor currentTattoo) {
				if (clickedTattoo == null) {
					if (!isBackgroundSelected()) {
						selectLayer(true, 0);
					}
				} else if (!isTattooSelected() || clickedTattoo != currentTattoo) {
					int tattooIndex = effectView.getTattoos().indexOf(clickedTattoo);
					if (tattooIndex >= 0) {
						selectLayer(false, tattooIndex);
					}
				}
			}
		});
		// The existing listener is kept, and every event is forwarded to it so the parent's
		// behaviour stays intact; the zoom events also keep the zoom bar in step.
		final EffectView.ActionListener previousListener = effectView.getActionListener();
		effectView.setActionListener(new EffectView.ActionListener() {

			private void updateZoomProgress() {
				// Only moves the bar when the zoom cell is selected, because otherwise the shared
				// seek bar belongs to another option.
				OptionElement option = tattooOptionAdapter != null ? tattooOptionAdapter.getSelectedOption() : null;
				if (option != null && option.type == OptionType.ZOOM) {
					seekBar.setProgress(zoomProgress(seekBar));
				}
			}

			@Override
			public void onTouchPosition(float x, float y) {
				if (previousListener != null) {
					previousListener.onTouchPosition(x, y);
				}
			}

			@Override
			public void onTouchStart() {
				if (previousListener != null) {
					previousListener.onTouchStart();
				}
			}

			@Override
			public void onTouchEnd() {
				if (previousListener != null) {
					previousListener.onTouchEnd();
				}
			}

			@Override
			public void onMoveStart() {
				if (previousListener != null) {
					previousListener.onMoveStart();
				}
			}

			@Override
			public void onMoveEnd() {
				if (previousListener != null) {
					previousListener.onMoveEnd();
				}
			}

			@Override
			public void onZoomChanged() {
				if (previousListener != null) {
					previousListener.onZoomChanged();
				}
				updateZoomProgress();
			}

			@Override
			public void onZoomEnd() {
				if (previousListener != null) {
					previousListener.onZoomEnd();
				}
				updateZoomProgress();
			}

			@Override
			public void onZoomStart() {
				if (previousListener != null) {
					previousListener.onZoomStart();
				}
				// Runs before the zoom cell is selected, so it only moves an already open zoom
				// bar. Otherwise applyOption opens the bar, which takes its start position from
				// getStartProgress.
				updateZoomProgress();
				if (tattooOptionAdapter != null) {
					tattooOptionAdapter.selectOption(zoomOption);
					applyOption(zoomOption);
				}
			}

			@Override
			public void onActionFinished() {
				if (previousListener != null) {
					previousListener.onActionFinished();
				}
			}
		});
		addTattooButton = view.findViewById(AppResources.Ids.simple_effect_add_tattoo);
		addTattooButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTattoo();
			}
		});

		optionsList = (RecyclerView)view.findViewById(AppResources.Ids.effect_simple_options_list);
		// The order of this list is the order of the cells on screen.
		List<OptionElement> optionElements = new ArrayList<OptionElement>(Arrays.asList(
				tattooOption,
				eraseOption,
				zoomOption,
				OptionsPanel.opacityOption,
				OptionsPanel.heightOption,
				OptionsPanel.widthOption,
				flipOption,
				OptionsPanel.colorOption,
				OptionsPanel.contrastOption,
				OptionsPanel.brightnessOption,
				OptionsPanel.rotateCcwOption,
				OptionsPanel.rotateCwOption,
				OptionsPanel.filtersOption,
				OptionsPanel.rateOption,
				OptionsPanel.shareOption));
		// Each cell is 9% of the screen height tall and 1.3 times that wide. For example, a height
		// of 2000 px gives a 234x180 cell.
		// No cell is wider than a fifth of the screen width, so the five photo options fit across it.
		int optionListElementSize = (int)(getResources().getDisplayMetrics().heightPixels * 0.09f);
		tattooOptionAdapter = new SimpleOptionAdapter(getContext(), optionElements, new Point(Math.min((int)(optionListElementSize * 1.3f), getResources().getDisplayMetrics().widthPixels / 5), optionListElementSize), -1);
		optionsList.setAdapter(tattooOptionAdapter);
		// The previous option is finished before the new one is applied. The return value, passed
		// back to the adapter, is true for the listed types that keep a panel open. For any other
		// type, all panels are hidden and false is returned.
		tattooOptionAdapter.setOnOptionSelectListener(new SimpleOptionAdapter.OnOptionSelectListener() {
			@Override
			public boolean onOptionSelect(OptionElement option, int position) {
				finishCurrentOption();
				OptionResult result = applyOption(option);
				if (result.changed) {
					onEffectChanged();
				}
				OptionType optionType = option.type;
				boolean isSwitchableOption = optionType == OptionType.TATTOO ||
						optionType == OptionType.ERASE ||
						optionType == OptionType.ZOOM ||
						optionType == OptionType.OPACITY ||
						optionType == OptionType.HEIGHT ||
						optionType == OptionType.WIDTH ||
						optionType == OptionType.FLIP ||
						optionType == OptionType.COLOR ||
						optionType == OptionType.BRIGHTNESS ||
						optionType == OptionType.CONTRAST ||
						optionType == OptionType.BLUR ||
						optionType == OptionType.FILTERS;
				if (!isSwitchableOption) {
					showDetailsPanel(null);
				}
				return isSwitchableOption;
			}
		});
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		optionsList.setLayoutManager(layoutManager);

		detailsContainer = (ViewGroup)view.findViewById(AppResources.Ids.effect_simple_options_details);
		seekBarContainer = (ViewGroup)view.findViewById(AppResources.Ids.effect_simple_options_details_seekbar_container);
		seekBar = (OptionSeekBar)view.findViewById(AppResources.Ids.effect_simple_options_details_seekbar);
		resetButton = view.findViewById(AppResources.Ids.effect_simple_options_details_reset);
		// Must follow the seek bar lookup, because it reads the bar's current drawables.
		setupColorSeekBar();

		tattooContainer = (ViewGroup)view.findViewById(AppResources.Ids.effect_simple_options_details_tattoo_container);
		setupTattooButtons(view);

		eraseContainer = (ViewGroup)view.findViewById(AppResources.Ids.effect_simple_options_details_erase_container);
		setupEraserButtons(view);

		flipContainer = (ViewGroup)view.findViewById(AppResources.Ids.effect_simple_options_details_flip_container);
		setupFlipButtons(view);

		filtersContainer = (ViewGroup)view.findViewById(AppResources.Ids.effect_simple_options_details_filters_container);
		filtersList = (FilterSimpleList)view.findViewById(AppResources.Ids.effect_simple_options_details_filters);
		// Filter cells are 8% of the screen height tall and 1.125 times that wide; a height of
		// 2000 px gives 180x160. The selected index is -1 when the current filter is not among the
		// values.
		int filterListElementSize = (int) (getResources().getDisplayMetrics().heightPixels * 0.08f);
		int selectedFilterIndex = Arrays.asList(EffectFilter.values()).indexOf(getSelectedFilter());
		filterAdapter = new FilterAdapter2(getContext(), Arrays.asList(EffectFilter.values()), new Point((int)(filterListElementSize * 1.125f), filterListElementSize), selectedFilterIndex);
		filtersList.setAdapter(filterAdapter);
		filterAdapter.setOnFilterSelectedListener(new FilterAdapter2.OnFilterSelectedListener() {
			@Override
			public void onFilterSelected(EffectFilter filter, int position) {
				applyFilter(filter);
			}
		});
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		filtersList.setLayoutManager(layoutManager);

		setupMenuButton(view);

		ViewGroup undoButtonContainer = (ViewGroup)view.findViewById(AppResources.Ids.simple_effect_undo_container);
		undoButtonContainer.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				undo();
			}
		});

		// The inherited hidden button is made inert on this screen.
		hiddenButton.setOnClickListener(null);
		hiddenButton.setClickable(false);
		// Whatever refreshOptions opened is closed straight away. A restored selection is
		// reapplied later, in onResume.
		refreshOptions(false);
		showDetailsPanel(null);
		setupTutorial(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapters and setting the fields to null makes the methods that check
		// tattooOptionAdapter for null skip their work once the view is gone. The seek bar's
		// drawables are released as well.
		super.onDestroyView();
		if (filtersList != null) {
			filtersList.setAdapter(null);
			filterAdapter = null;
		}
		if (optionsList != null) {
			optionsList.setAdapter(null);
			tattooOptionAdapter = null;
		}
		if (seekBar != null) {
			seekBar.setProgressDrawable(null);
			seekBar.setThumb(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the option restored in onCreateView once, then clears it.
		if (tattooOptionAdapter != null && savedOption != null) {
			tattooOptionAdapter.selectOption(savedOption);
			applyOption(savedOption);
			savedOption = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tattooOptionAdapter != null) {
			// The saved value is null when no cell is selected, and onCreateView then restores
			// nothing.
			outState.putSerializable(OPTIONS_LIST_KEY, tattooOptionAdapter.getSelectedOption());
		}
	}

	@Override
	protected void showFilters() {
		// The filters panel is made visible before the parent runs its own filter handling.
		showDetailsPanel(filtersContainer);
		super.showFilters();
	}

	@Override
	protected void startTutorial(TutorialManager.TutorialPart part) {
		// The tutorial part is ignored, because this screen has a single overlay that always
		// starts from the first page.
		if (shouldShowTutorial()) {
			showTutorial();
		}
	}

	@Override
	protected void adjustUndoBar(UndoBarController.UndoBar undoBar) {
		// Raises the undo bar by 10% of the screen height; a 2000 px tall screen gives a 200 px
		// bottom margin. Nothing changes when the bar has no layout params.
		LinearLayout layout = undoBar.getBarLayout();
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.bottomMargin = (int)(getResources().getDisplayMetrics().heightPixels * 0.1f);
			layout.setLayoutParams(layoutParams);
		}
	}

	@Override
	protected void updateTattooSelection(boolean evenSelected) {
		super.updateTattooSelection(evenSelected);
		// The buttons are refreshed after every change of selection, so that options such as rate
		// and share follow isOptionAdapter's selection rules.
		refreshButtons();
	}

	/**
	 * Restores the default drawables that a color bar may have replaced and sets the range. The
	 * listener is detached first so these changes reach no stale listener, and the panel is shown
	 * before the parent binds the new listener.
	 */
	protected void prepareSeekBar(OptionSeekBarListener listener, int max) {
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setProgressDrawable(progressDrawable);
		seekBar.setThumb(thumbDrawable);
		seekBar.setMax(max);
		showDetailsPanel(seekBarContainer);
		super.showSeekBar(listener);
	}

}
