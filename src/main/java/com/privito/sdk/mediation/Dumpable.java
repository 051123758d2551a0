/*
 * Lets an object write a text description of itself to an Android Printer, with each line starting
 * with the given prefix.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.util.Printer;

public interface Dumpable {
    void dump(@NonNull Printer printer, @NonNull String prefix);
}
