/*
 * Holds four nullable margin attribute indexes, filled through static setters that mutate and
 * return the passed builder for chaining, then resolved into pixel sizes by build. A null wrapper
 * gives default Margins.
 */
package com.privito.sdk.nativead;

/**
 * Collects margin attribute indexes and resolves them into {@link Margins}.
 */
public class MarginsBuilder {
    /**
     * Fields hold attribute indexes, not pixels. An unset side stays null and is still handed to
     * resolveDimensionPixelSize.
     */
    Integer left;
    Integer right;

    Integer top;

    Integer bottom;

    static Margins build(MarginsBuilder builder, NativeAdView.Attributes.TypedArrayWrapper typedArray) {
        // Arguments follow the Margins constructor order: left, right, top, bottom.
        return typedArray == null ? new Margins()
                : new Margins(typedArray.resolveDimensionPixelSize(builder.left),
                typedArray.resolveDimensionPixelSize(builder.right),
                typedArray.resolveDimensionPixelSize(builder.top),
                typedArray.resolveDimensionPixelSize(builder.bottom));
    }

    static MarginsBuilder setLeft(MarginsBuilder builder, Integer left) {
        builder.left = left;
        return builder;
    }

    static MarginsBuilder setRight(MarginsBuilder builder, Integer right) {
        builder.right = right;
        return builder;
    }

    static MarginsBuilder setTop(MarginsBuilder builder, Integer top) {
        builder.top = top;
        return builder;
    }

    static MarginsBuilder setBottom(MarginsBuilder builder, Integer bottom) {
        builder.bottom = bottom;
        return builder;
    }
}
