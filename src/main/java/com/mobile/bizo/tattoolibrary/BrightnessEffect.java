/*
 * Holds a brightness level that can be built from a number or parsed from a serialized key/value
 * string, written back out under the key "brightness", and applied to an EffectView as the tattoo
 * brightness.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Stores tattoo brightness effect.
 */
public class BrightnessEffect extends EffectProperty {
	private float brightness;

	public BrightnessEffect(float brightness) {
		this.brightness = brightness;
	}

	public BrightnessEffect(String value) throws IllegalArgumentException {
		super(value);
		// The number is read from the part that extractValue returns, after the superclass
		// constructor has handled the raw string.
		brightness = parseFloat(extractValue(value));
	}

	@Override
	protected String getKey() {
		return "brightness";
	}

	@Override
	protected String getValue() {
		return formatFloat(brightness);
	}

	public float getBrightness() {
		return brightness;
	}

	@Override
	public void apply(EffectView effectView) {
		effectView.setTattooBrightness(getBrightness());
	}

	@Override
	public int getType() {
		return AppResources.StringRes.effect_undo_brightness;
	}
}
