/*
 * Effect property with key "flipHorizontal" and an empty value; applying it flips the EffectView
 * horizontally.
 */
package com.mobile.bizo.tattoolibrary;

public class FlipHorizontalProperty extends EffectProperty {

	@Override
	protected String getKey() {
		return "flipHorizontal";
	}

	@Override
	protected String getValue() {
		return "";
	}

	@Override
	public int getType() {
		return AppResources.StringRes.effect_undo_horflip;
	}
	
	@Override
	public void apply(EffectView effectView) {
		effectView.flipHorizontal();
	}

}
