/*
 * Holds four optional margins and writes the non-null ones onto a view's layout params, leaving
 * the others as they were.
 */
package com.privito.sdk.nativead;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

class Margins {
    /**
     * Each margin may be null, and null means that margin is left unchanged.
     */
    Integer marginStart;
    Integer marginEnd;
    Integer marginTop;
    Integer marginBottom;

    Margins() {
    }

    Margins(Integer marginStart,
                   Integer marginEnd,
                   Integer marginTop,
                   Integer marginBottom) {
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    // Applies the set margins to the view; relative margins are used from API 17 on
    static void applyTo(Margins margins, View view) {
        // The view must already have layout params of a MarginLayoutParams type; any other type
        // fails this cast.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (margins.marginStart != null) {
            if (Build.VERSION.SDK_INT >= 17) {
                layoutParams.setMarginStart(margins.marginStart);
            } else {
                layoutParams.leftMargin = margins.marginStart;
            }
        }
        if (margins.marginTop != null) {
            layoutParams.topMargin = margins.marginTop;
        }
        if (margins.marginEnd != null) {
            if (Build.VERSION.SDK_INT >= 17) {
                layoutParams.setMarginEnd(margins.marginEnd);
            } else {
                layoutParams.rightMargin = margins.marginEnd;
            }
        }
        if (margins.marginBottom != null) {
            layoutParams.bottomMargin = margins.marginBottom;
        }
        // Setting the params again makes the view request a new layout with the changed margins.
        view.setLayoutParams(layoutParams);
    }

    /**
     * Passing null clears all four, so a later applyTo changes nothing.
     */
    static void setAll(Margins margins, Integer margin) {
        margins.marginStart = margin;
        margins.marginEnd = margin;
        margins.marginTop = margin;
        margins.marginBottom = margin;
    }
}
