/*
 * A final AdView built with no Context, attribute set or default style.
 */
package com.braneria.sdk.core;

public final class FullscreenAdView extends AdView {
	protected FullscreenAdView() {
		super(null, null, 0);
	}
}
