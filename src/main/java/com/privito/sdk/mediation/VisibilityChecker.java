/*
 * Contract the trackers call to decide whether a view counts as visible under the given options.
 */
package com.privito.sdk.mediation;

import android.view.View;

public interface VisibilityChecker {

    boolean isVisible(View itemView, VisibilityOptions options);

}
