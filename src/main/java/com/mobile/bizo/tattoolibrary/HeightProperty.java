/*
 * Effect property holding a tattoo height. It encodes under the key "height" as a formatted float,
 * decodes from an encoded string through extractValue and parseFloat, and sets the EffectView's
 * tattoo height when applied.
 */
package com.mobile.bizo.tattoolibrary;

public class HeightProperty extends EffectProperty {
	private float height;
	
	public HeightProperty(float height) {
		this.height = height;
	}

	public float getHeight() {
		return height;
	}

	public HeightProperty(String encodedValue) throws IllegalArgumentException {
		super(encodedValue);
		
		this.height = parseFloat(extractValue(encodedValue));
	}
	
	@Override
	protected String getKey() {
		return "height";
	}

	@Override
	protected String getValue() {
		return formatFloat(height);
	}

	@Override
	public int getType() {
		return AppResources.StringRes.effect_undo_height;
	}
	
	@Override
	public void apply(EffectView effectView) {
		effectView.setTattooHeight(getHeight());
	}

}
