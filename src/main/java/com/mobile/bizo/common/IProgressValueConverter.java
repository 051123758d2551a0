package com.mobile.bizo.common;

/**
 * Converts between a seek bar's progress (0..max) and the value it stands for.
 */
public interface IProgressValueConverter<T> {
	T progressToValue(int progress, int max);

	/**
	 * The inverse of progressToValue for the same max.
	 */
	int valueToProgress(T value, int max);
}
