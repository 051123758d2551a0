/*
 * Treats a view as visible when it is VISIBLE, attached, has a non-zero size, and its on-screen
 * area is at least minVisiblePercent of its full area.
 */
package com.privito.sdk.mediation;

import android.graphics.Rect;
import android.view.View;

public class StandaloneVisibilityChecker implements VisibilityChecker {

    /**
     * One Rect is shared by every call and instance, so the result of getGlobalVisibleRect is read
     * straight away.
     */
    private static final Rect visibleRect = new Rect();

    @Override
    public boolean isVisible(final View itemView, final VisibilityOptions options) {
        boolean result = false;
        if (itemView != null) {
            if (itemView.getVisibility() == View.VISIBLE && itemView.getParent() != null) {
                final long height = itemView.getHeight();
                final long width = itemView.getWidth();
                // long arithmetic keeps large products from overflowing int.
                final long areaPx = height * width;
                if (areaPx > 0) {
                    if (itemView.getGlobalVisibleRect(visibleRect)) {
                        final long visibleAreaPx = (long) visibleRect.height() * visibleRect.width();
                        // Example: a 200x100 view has 20000 px; with 200x60 on screen, 100*12000 =
                        // 1200000 is at least 50*20000 = 1000000, so it is visible at 50% but not
                        // at 70% (1400000).
                        result = 100 * visibleAreaPx >= options.minVisiblePercent * areaPx;
                    }
                }
            }
        }
        return result;
    }

}
