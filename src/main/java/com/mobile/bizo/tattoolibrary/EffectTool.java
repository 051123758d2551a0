/*
 * Editing-tool fragment; undo is allowed unless a tool overrides canUndo.
 */
package com.mobile.bizo.tattoolibrary;

public abstract class EffectTool extends BaseAdFragment {
	public abstract void reset();
	public abstract void apply();
	public boolean canUndo() {
		return true;
	}
}
