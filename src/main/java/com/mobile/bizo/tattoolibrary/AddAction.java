/*
 * Undo entry for an added tattoo. Applying it calls undoAdd on the EffectView, and it is stored
 * under the key "add" with an empty value.
 */
package com.mobile.bizo.tattoolibrary;

public class AddAction extends EffectProperty {
	@Override
	public int getType() {
		return R.string.effect_undo_add;
	}

	@Override
	protected String getValue() {
		return "";
	}

	@Override
	public void apply(EffectView effectView) {
		effectView.undoAdd();
	}

	public AddAction(String rawData) throws IllegalArgumentException {
		super(rawData);
	}

	public AddAction() {
	}

	@Override
	protected String getKey() {
		return "add";
	}
}
