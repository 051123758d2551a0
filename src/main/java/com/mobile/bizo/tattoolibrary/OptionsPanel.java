/*
 * Drives the left navigation drawer that lists editing options. A fixed catalogue of OptionElement
 * constants gives each entry a label, an icon, an action type, the layer kind it applies to and
 * its row layout. The panel copies the default catalogue into a mutable visibleOptions list shown
 * by an OptionAdapter. filterOptions and showOptionsFor rebuild that list in place from
 * getDefaultOptions and notify the adapter, while openDrawer and closeDrawer toggle the drawer
 * content, which is sized to 40% of the screen width.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.widget.TextFitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionsPanel {
	/**
	 * Predicate used by filterOptions; a default option is kept when accepts returns true.
	 */
	public interface OptionFilter {
		public boolean accepts(OptionElement element);
	}

	/**
	 * Each constant takes a label string, an icon drawable, the action type, the layers it applies
	 * to, and a layout type placing it in the upper row, the lower row or as a separator.
	 */
	public static final OptionElement layersOption = new OptionElement(AppResources.StringRes.option_layers,
			AppResources.Drawables.option_layers, OptionElement.OptionType.LAYERS, SupportedLayers.BOTH,
			LayoutType.UPPER_ROW);

	public static final OptionElement addTattooOption = new OptionElement(AppResources.StringRes.option_add_tattoo,
			AppResources.Drawables.option_add_tattoo, OptionElement.OptionType.ADD_TATTOO, SupportedLayers.BOTH,
			LayoutType.UPPER_ROW);

	public static final OptionElement opacityOption = new OptionElement(AppResources.StringRes.option_opacity,
			AppResources.Drawables.option_opacity, OptionElement.OptionType.OPACITY, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	public static final OptionElement heightOption = new OptionElement(AppResources.StringRes.option_height,
			AppResources.Drawables.option_height, OptionElement.OptionType.HEIGHT, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	public static final OptionElement widthOption = new OptionElement(AppResources.StringRes.option_width,
			AppResources.Drawables.option_width, OptionElement.OptionType.WIDTH, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	public static final OptionElement flipHorizontalOption = new OptionElement(
			AppResources.StringRes.option_flip_horizontal, AppResources.Drawables.option_flip_horizontal,
			OptionElement.OptionType.FLIP_HORIZONTAL, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);

	public static final OptionElement flipVerticalOption = new OptionElement(
			AppResources.StringRes.option_flip_vertical, AppResources.Drawables.option_flip_vertical,
			OptionElement.OptionType.FLIP_VERTICAL, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);

	public static final OptionElement colorOption = new OptionElement(AppResources.StringRes.option_color,
			AppResources.Drawables.option_color, OptionElement.OptionType.COLOR, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	public static final OptionElement blurOption = new OptionElement(AppResources.StringRes.option_blur,
			AppResources.Drawables.option_blur, OptionElement.OptionType.BLUR, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	public static final OptionElement contrastOption = new OptionElement(AppResources.StringRes.option_contrast,
			AppResources.Drawables.option_contrast, OptionElement.OptionType.CONTRAST, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	public static final OptionElement brightnessOption = new OptionElement(AppResources.StringRes.option_brightness,
			AppResources.Drawables.option_brightness, OptionElement.OptionType.BRIGHTNESS, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	public static final OptionElement resetOption = new OptionElement(AppResources.StringRes.option_reset,
			AppResources.Drawables.option_reset, OptionElement.OptionType.RESET, SupportedLayers.TATTOO,
			LayoutType.UPPER_ROW);

	/**
	 * The two rotation entries apply only to the photo layer, unlike the tattoo-only entries
	 * above.
	 */
	public static final OptionElement rotateCcwOption = new OptionElement(AppResources.StringRes.option_rotate_ccw,
			AppResources.Drawables.option_rotate_ccw, OptionElement.OptionType.ROTATE_CCW, SupportedLayers.PHOTO,
			LayoutType.UPPER_ROW);

	public static final OptionElement rotateCwOption = new OptionElement(AppResources.StringRes.option_rotate_cw,
			AppResources.Drawables.option_rotate_cw, OptionElement.OptionType.ROTATE_CW, SupportedLayers.PHOTO,
			LayoutType.UPPER_ROW);

	/**
	 * Separators pass 0 in place of label and icon resources and use BOTH so showOptionsFor keeps
	 * them for either layer.
	 */
	public static final OptionElement firstSeparator = new OptionElement(0, 0, OptionElement.OptionType.SEPARATOR,
			SupportedLayers.BOTH, LayoutType.SEPARATOR);

	public static final OptionElement filtersOption = new OptionElement(AppResources.StringRes.option_filters,
			AppResources.Drawables.option_filters, OptionElement.OptionType.FILTERS, SupportedLayers.BOTH,
			LayoutType.UPPER_ROW, true);

	public static final OptionElement secondSeparator = new OptionElement(0, 0, OptionElement.OptionType.SEPARATOR,
			SupportedLayers.BOTH, LayoutType.SEPARATOR);

	public static final OptionElement menuOption = new OptionElement(AppResources.StringRes.option_menu,
			AppResources.Drawables.option_menu, OptionElement.OptionType.MENU, SupportedLayers.BOTH,
			LayoutType.LOWER_ROW);

	public static final OptionElement rateOption = new OptionElement(AppResources.StringRes.option_rate,
			AppResources.Drawables.option_rate, OptionElement.OptionType.RATE, SupportedLayers.BOTH,
			LayoutType.LOWER_ROW);

	public static final OptionElement shareOption = new OptionElement(AppResources.StringRes.option_share_app,
			AppResources.Drawables.option_share, OptionElement.OptionType.SHARE, SupportedLayers.BOTH,
			LayoutType.LOWER_ROW);

	/**
	 * This order is kept in visibleOptions, since filterOptions walks getDefaultOptions in
	 * sequence and keeps accepted entries in place.
	 */
	public static final OptionElement[] allOptions = { layersOption, addTattooOption, opacityOption, heightOption,
			widthOption, flipHorizontalOption, flipVerticalOption, colorOption, contrastOption, brightnessOption,
			resetOption, rotateCcwOption, rotateCwOption, firstSeparator, filtersOption, secondSeparator, menuOption,
			rateOption, shareOption };

	/**
	 * Delegates to SupportedLayers.includes, so what BOTH matches is decided there.
	 */
	public static boolean isSupported(OptionElement element, SupportedLayers layer) {
		return element.supportedLayers.includes(layer);
	}

	private final DrawerLayout drawer;
	private ViewGroup drawerContent;
	private ListView optionsList;

	private TextFitHelper sizer;

	/**
	 * Passed to OptionAdapter at construction; filterOptions clears and refills this same object
	 * rather than assigning a new list.
	 */
	private List<OptionElement> visibleOptions;

	private OptionAdapter adapter;

	public OptionsPanel(Context context, DrawerLayout newDrawer) {
		drawer = newDrawer;
		// Both views are looked up inside the drawer, so its layout must contain left_drawer and
		// options_list, and left_drawer's layout params must be DrawerLayout.LayoutParams for the
		// cast in sizeDrawer.
		drawerContent = (ViewGroup) drawer.findViewById(AppResources.Ids.left_drawer);
		optionsList = (ListView) drawer.findViewById(AppResources.Ids.options_list);

		// Copied into an ArrayList because Arrays.asList gives a fixed-size view on which clear
		// would throw, and so that filtering never changes allOptions.
		visibleOptions = new ArrayList<OptionElement>(Arrays.asList(getDefaultOptions()));

		sizeDrawer(context);

		sizer = new TextFitHelper();
		adapter = new OptionAdapter(context, sizer, visibleOptions);
		optionsList.setAdapter(adapter);
	}

	private void sizeDrawer(Context context) {
		DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerContent.getLayoutParams();
		// On a 1080 px wide screen the drawer becomes 432 px wide.
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.4f);
		drawerContent.setLayoutParams(lp);
	}

	public void closeDrawer() {
		drawer.closeDrawer(drawerContent);
	}

	/**
	 * Subclasses can override this to supply another catalogue; the constructor and every
	 * filterOptions call both read it.
	 */
	protected OptionElement[] getDefaultOptions() {
		return allOptions;
	}

	public void filterOptions(OptionFilter filter) {
		// Resets the shared TextFitHelper to its default maximum text size before the rows are
		// rebuilt.
		sizer.setMaxSize(TextFitHelper.DEFAULT_MAX_SIZE);

		visibleOptions.clear();
		for (OptionElement option : getDefaultOptions()) {
			if (filter.accepts(option)) {
				visibleOptions.add(option);
			}
		}
		// Without this notification the ListView would keep showing the previous options.
		adapter.notifyDataSetChanged();

	}

	/**
	 * Keeps the options whose supported layers include the given layer.
	 */
	public void showOptionsFor(final SupportedLayers layer) {
		filterOptions(new OptionFilter() {

			@Override
			public boolean accepts(OptionElement element) {
				return isSupported(element, layer);
			}
		});
	}

	public ViewGroup getDrawerContent() {
		return drawerContent;
	}

	public ListView getOptionsList() {
		return optionsList;
	}

	public void openDrawer() {
		drawer.openDrawer(drawerContent);
	}
}
