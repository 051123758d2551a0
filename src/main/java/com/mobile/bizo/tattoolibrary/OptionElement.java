package com.mobile.bizo.tattoolibrary;

import java.io.Serializable;

/**
 * One entry of the editor's option lists: its label, icon, what it does, which layer it works on
 * and which row layout shows it.
 */
public class OptionElement implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The ordinal is stored in preferences (option usage counts), so the order must stay. */
	public enum OptionType {
		LAYERS, ADD_TATTOO, OPACITY, HEIGHT, WIDTH, FLIP_HORIZONTAL, FLIP_VERTICAL, COLOR, BLUR, CONTRAST,
		BRIGHTNESS, RESET, ROTATE_CCW, ROTATE_CW, SEPARATOR, FILTERS, MENU, RATE, SHARE, FLIP, TATTOO, ERASE, ZOOM
	}

	public enum SupportedLayers {
		BOTH, TATTOO, PHOTO;

		/**
		 * BOTH includes every layer and the other values only themselves: BOTH.includes(PHOTO) is
		 * true, TATTOO.includes(BOTH) is false.
		 */
		public boolean includes(SupportedLayers layer) {
			return this == BOTH || this == layer;
		}
	}

	public enum LayoutType {
		UPPER_ROW(0, R.layout.options_upper_row), LOWER_ROW(1, R.layout.options_lower_row), SEPARATOR(2, R.layout.options_separator);

		/**
		 * Distinct for each layout, 0 to 2 in declaration order.
		 */
		public final int typeId;
		public final int layoutResId;

		LayoutType(int typeId, int layoutResId) {
			this.typeId = typeId;
			this.layoutResId = layoutResId;
		}
	}

	public final int nameResId;
	public final int iconResId;
	public final OptionType type;
	public final SupportedLayers supportedLayers;
	public final LayoutType layoutType;
	public final boolean canShowNewLabel;

	public OptionElement(int nameResId, int iconResId, OptionType type, SupportedLayers supportedLayers, LayoutType layoutType) {
		// Options built through this constructor never show the "new" label.
		this(nameResId, iconResId, type, supportedLayers, layoutType, false);
	}

	public OptionElement(int nameResId, int iconResId, OptionType type, SupportedLayers supportedLayers, LayoutType layoutType, boolean canShowNewLabel) {
		this.nameResId = nameResId;
		this.iconResId = iconResId;
		this.type = type;
		this.supportedLayers = supportedLayers;
		this.layoutType = layoutType;
		this.canShowNewLabel = canShowNewLabel;
	}
}
