/*
 * Effect property with key "flipVertical" and an empty value; applying it flips the EffectView
 * vertically.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipVerticalProperty extends EffectProperty {

	@Override
	protected String getKey() {
		return "flipVertical";
	}

	@Override
	protected String getValue() {
		return "";
	}

	@Override
	public int getType() {
		return AppResources.StringRes.effect_undo_verflip;
	}
	
	@Override
	public void apply(EffectView effectView) {
		effectView.flipVertical();
	}

}
