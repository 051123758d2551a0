/*
 * Extends the standalone visibility test so that a view counts as visible only if it is visible on
 * its own and so is every ancestor in the view tree.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.privito.sdk.utils.ViewUtils;

public class HierarchyVisibilityChecker extends StandaloneVisibilityChecker {
    @Override
    public boolean isVisible(@Nullable View view, @NonNull VisibilityOptions options) {
        // The window check and the standalone check run first, so the parent walk happens only for
        // views that already pass them.
        if (view == null || view.getWindowVisibility() != View.VISIBLE ||
                !super.isVisible(view, options)) {
            return false;
        }

        // every view up the parent chain must be shown and not fully transparent
        Object o = view;
        boolean visible = true;
        while (o instanceof View) {
            View v = (View) o;
            if (ViewUtils.getAlpha(v) <= 0 || v.getVisibility() != View.VISIBLE) {
                visible = false;
                break;
            }
            // The walk ends when the parent is null or is a ViewParent that is not a View, such as
            // the root of the window.
            o = v.getParent();
        }

        return visible;
    }
}
