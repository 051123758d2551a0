/*
 * Result codes an adapter reports for a load, with two parsers: one by position and one by
 * case-insensitive name.
 */
package com.privito.sdk.mediation;

import android.support.annotation.Nullable;

public enum AdapterStatus {
    OK,
    EMPTY,
    ERROR;

    public static AdapterStatus parse(int status) {
        for (AdapterStatus adapterStatus : values()) {
            // Matching is by declaration order, so 0 is OK, 1 is EMPTY and 2 is ERROR; reordering
            // the constants changes what stored numbers mean.
            if (adapterStatus.ordinal() == status) {
                return adapterStatus;
            }
        }
        throw new IllegalArgumentException("Invalid AdapterStatus: <" + status + ">");
    }

    @Nullable
    public static AdapterStatus parse(@Nullable String status) {
        for (AdapterStatus as : values()) {
            // A null status never matches, so it falls through to the null return.
            if (as.name().equalsIgnoreCase(status)) {
                return as;
            }
        }
        return null;
    }
}
