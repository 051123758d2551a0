/*
 * An effect step that carries no value: it serializes to an empty value, and applying it makes the
 * EffectView run its erase action.
 */
package com.mobile.bizo.tattoolibrary;

public class EraseProperty extends EffectProperty {
	
	public EraseProperty() {
		super();
	}
	
	@Override
	public int getType() {
		return AppResources.StringRes.effect_undo_erase;
	}
	
	@Override
	protected String getKey() {
		return "erase";
	}
	
	@Override
	protected String getValue() {
		return "";
	}

	@Override
	public void apply(EffectView effectView) {
		effectView.applyErase();
	}
}
