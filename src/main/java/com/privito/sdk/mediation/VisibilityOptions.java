package com.privito.sdk.mediation;

public class VisibilityOptions {

    /**
     * Minimum percentage value of {@link android.view.View}'s visible area when method <code>#isVisible</code> returns <b>true</b>.
     */
    final int minVisiblePercent;

    /**
     * @param minVisiblePercent minimum percentage value of {@link android.view.View}'s visible area when method <code>#isVisible</code> returns <b>true</b>
     */
    public VisibilityOptions(final int minVisiblePercent) {
        // There is no range check. With StandaloneVisibilityChecker, 0 accepts any unclipped view
        // and values above 100 are never met.
        this.minVisiblePercent = minVisiblePercent;
    }

}
