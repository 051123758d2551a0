/*
 * Stores a transformation Matrix as an effect property. It serializes under the key "position",
 * can be rebuilt from that string form and is applied through EffectView.applyPosition. getType
 * supplies the string resource for the undo label.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

public class PositionProperty extends EffectProperty {
	
	private Matrix matrix;

	public PositionProperty(Matrix matrix) {
		this.matrix = matrix;
	}
	
	@Override
	public int getType() {
		return R.string.effect_undo_position;
	}

	@Override
	protected String getKey() {
		return "position";
	}

	@Override
	protected String getValue() {
		return matrixToString(this.matrix);
	}

	@Override
	public void apply(EffectView effectView) {
		effectView.applyPosition(this);
	}

	public Matrix getMatrix() {
		return matrix;
	}
	
	public PositionProperty(String string) throws IllegalArgumentException {
		super(string);
		this.matrix = stringToMatrix(extractValue(string));
	}

}
