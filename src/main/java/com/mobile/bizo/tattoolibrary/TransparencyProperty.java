/*
 * Effect property that holds one tattoo transparency value, read from and written to its string
 * form under the key transparency, and sets it on an EffectView.
 */
package com.mobile.bizo.tattoolibrary;

public class TransparencyProperty extends EffectProperty {
	
	private float value;
	
	public float getTransparency() {
		return value;
	}
	
	public TransparencyProperty(String str) throws IllegalArgumentException {
		super(str);
		// The number part of str becomes the stored value.
		value = parseFloat(extractValue(str));
	}
	
	public TransparencyProperty(float transparency) {
		this.value = transparency;
	}
	
	@Override
	public int getType() {
		return R.string.effect_undo_transparency;
	}
	
	@Override
	protected String getKey() {
		return "transparency";
	}
	
	@Override
	protected String getValue() {
		return formatFloat(value);
	}
	
	@Override
	public void apply(EffectView ev) {
		ev.setTattooTransparency(getTransparency());
	}
}
