/*
 * Chooses one companion for display. Companions with a static resource are preferred; otherwise
 * those with an iframe or HTML resource are used. Among the candidates, the one whose pixel area
 * is nearest the screen's pixel area wins.
 */
package com.privito.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

@Keep
public class CompanionAdPicker implements CompanionPicker {

    private final int screenArea;

    public CompanionAdPicker(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenArea = dm.widthPixels * dm.heightPixels;
    }

    @Override
    public Companion pick(final Collection<Companion> companions) {
        if (companions.isEmpty()) {
            return null;
        }

        // Check if there are suit items
        final Collection<Companion> suitCompanions = new ArrayList<>();
        // This flag is set when a companion without a static resource has an iframe. The fallback
        // below then accepts only iframe companions, not HTML ones.
        boolean clickThrough = false;
        for (final Companion companion : companions) {
            if (companion.resources.staticResource != null) {
                suitCompanions.add(companion);
            } else if (!TextUtils.isEmpty(companion.resources.iFrameResource)) {
                clickThrough = true;
            }
        }
        if (suitCompanions.isEmpty()) {
            for (final Companion companion : companions) {
                final String url = clickThrough ? companion.resources.iFrameResource : companion.resources.htmlResource;
                if (!TextUtils.isEmpty(url)) {
                    suitCompanions.add(companion);
                }
            }
        }

        if (suitCompanions.isEmpty()) {
            return null;
        }

        // Pick the item whose area is closest to the screen area
        final Companion max = Collections.max(suitCompanions, new Comparator<Companion>() {

            @Override
            public int compare(final Companion o1, final Companion o2) {
                final int p1 = o1.width * o1.height;
                final int p2 = o2.width * o2.height;
                // The result is positive when o1 is nearer the screen area, so Collections.max
                // returns the nearest one. For example, on a 1000x500 screen (500000), a 600x400
                // companion (260000 off) beats a 300x250 one (425000 off).
                return Math.abs(p2 - screenArea) - Math.abs(p1 - screenArea);
            }
        });

        return max;
    }
}
