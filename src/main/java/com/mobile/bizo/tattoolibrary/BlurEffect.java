/*
 * Holds a blur radius that can be built from a number or parsed from a serialized key/value
 * string, written back out under the key "blur", and applied to an EffectView as the tattoo blur.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Represents tattoo blur radius.
 */
public class BlurEffect extends EffectProperty {
	private float blurRadius;

	public BlurEffect(float blurRadius) {
		this.blurRadius = blurRadius;
	}

	public BlurEffect(String value) throws IllegalArgumentException {
		super(value);
		// The superclass constructor runs first with the raw string; the radius is then read from
		// the part that extractValue returns.
		blurRadius = parseFloat(extractValue(value));
	}

	@Override
	protected String getKey() {
		return "blur";
	}

	@Override
	protected String getValue() {
		return formatFloat(blurRadius);
	}

	public float getBlurRadius() {
		return blurRadius;
	}

	@Override
	public void apply(EffectView effectView) {
		effectView.setTattooBlur(getBlurRadius());
	}

	@Override
	public int getType() {
		// This string resource id serves as the effect's type.
		return AppResources.StringRes.effect_undo_blur;
	}
}
