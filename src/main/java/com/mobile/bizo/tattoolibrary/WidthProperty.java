/*
 * Effect property that holds one tattoo width value, read from and written to its string form
 * under the key width, and sets it on an EffectView.
 */
package com.mobile.bizo.tattoolibrary;

public class WidthProperty extends EffectProperty {
	
	private float value;
	
	public float getWidth() {
		return value;
	}
	
	public WidthProperty(String str) throws IllegalArgumentException {
		super(str);
		// The number part of str becomes the stored value.
		value = parseFloat(extractValue(str));
	}
	
	public WidthProperty(float width) {
		this.value = width;
	}
	
	@Override
	public int getType() {
		return R.string.effect_undo_width;
	}
	
	@Override
	protected String getKey() {
		return "width";
	}
	
	@Override
	protected String getValue() {
		return formatFloat(value);
	}
	
	@Override
	public void apply(EffectView ev) {
		ev.setTattooWidth(getWidth());
	}
}
