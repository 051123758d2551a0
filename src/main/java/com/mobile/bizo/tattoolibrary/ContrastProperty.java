/*
 * Holds one contrast value as an undoable effect step. It is built either from a float or by
 * parsing a serialized string with the base class helpers, and applying it pushes the value onto
 * an EffectView.
 */
package com.mobile.bizo.tattoolibrary;

public class ContrastProperty extends EffectProperty {
	private float contrast;
	
	public ContrastProperty(float contrast) {
		this.contrast = contrast;
	}
	
	public ContrastProperty(String data) throws IllegalArgumentException {
		super(data);
		contrast = parseFloat(extractValue(data));
	}
	
	@Override
	public int getType() {
		return AppResources.StringRes.effect_undo_contrast;
	}
	
	@Override
	protected String getKey() {
		return "contrast";
	}
	
	@Override
	protected String getValue() {
		return formatFloat(contrast);
	}

	@Override
	public void apply(EffectView effectView) {
		effectView.setTattooContrast(getContrast());
	}
	
	public float getContrast() {
		return contrast;
	}
}
