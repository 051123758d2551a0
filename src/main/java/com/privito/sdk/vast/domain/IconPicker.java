/*
 * Chooses an icon with the same preference as CompanionAdPicker: static resources first, otherwise
 * iframe ones if any exist, otherwise HTML ones. It then takes the first candidate in the
 * collection's order without comparing sizes.
 */
package com.privito.sdk.vast.domain;

import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

@Keep
public class IconPicker implements Icon.Picker {

    @Override
    public Icon pick(final Collection<Icon> icons) {
        if (icons.isEmpty()) {
            return null;
        }

        // Check if there are suit items
        final Collection<Icon> suitIcons = new ArrayList<>();
        // clickThrough decides which fallback resource counts: iframe when any non-static icon has
        // one, HTML otherwise.
        boolean clickThrough = false;
        for (final Icon icon : icons) {
            if (icon.resources.staticResource != null) {
                suitIcons.add(icon);
            } else if (!TextUtils.isEmpty(icon.resources.iFrameResource)) {
                clickThrough = true;
            }
        }
        if (suitIcons.isEmpty()) {
            for (final Icon icon : icons) {
                final String url = clickThrough ? icon.resources.iFrameResource : icon.resources.htmlResource;
                if (!TextUtils.isEmpty(url)) {
                    suitIcons.add(icon);
                }
            }
        }

        if (suitIcons.isEmpty()) {
            return null;
        }

        // Return first icon
        return suitIcons.iterator().next();
    }
}
