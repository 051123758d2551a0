/*
 * Three response outcomes, looked up either by ordinal or by name without regard to case.
 */
package com.privito.sdk.mediation;

public enum ResponseStatus {

    OK,
    EMPTY,
    ERROR;

    /**
     * Indices outside 0..2, such as -1 or 3, throw instead of returning null.
     */
    public static ResponseStatus parse(final int index) {
        final ResponseStatus[] statuses = ResponseStatus.values();
        for (final ResponseStatus status : statuses) {
            if (status.ordinal() == index) {
                return status;
            }
        }
        throw new IllegalArgumentException("Invalid ResponseStatus: <" + index + ">");
    }

    /**
     * Returns null for an unknown name and for null input, because equalsIgnoreCase(null) is
     * false.
     */
    public static ResponseStatus parse(final String value) {
        for (final ResponseStatus status : ResponseStatus.values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return null;
    }
}
