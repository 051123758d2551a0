/*
 * Enumerates ad formats, each fixing how long a cached ad stays valid, its minimum and maximum
 * pool sizes, and a serialized name returned by toString. Every constant sets both capacities to
 * 1, so each pool holds exactly one ad.
 */
package com.privito.sdk.consts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Ad types with their serialized names, lifetimes of cached ads and ad pool capacities.
 */
@SuppressWarnings("unused")
public enum AdType {
    BANNER("STANDARD") {
        @Override
        public long ttlMillis() {
            // Banners live 30 s, half the 60 s of interstitials.
            return 30000;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    },
    INTERSTITIAL("FULLSCREEN") {
        @Override
        public long ttlMillis() {
            return 60000;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    },
    VIDEO("VIDEO") {
        @Override
        public long ttlMillis() {
            // 600000 ms, that is 10 minutes.
            return 10 * 60 * 1000;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    },
    NATIVE("NATIVE") {
        @Override
        public long ttlMillis() {
            // 1800000 ms, that is 30 minutes, the longest lifetime of the four.
            return 30 * 60 * 1000;
        }

        @Override
        public int adPoolMinCapacity() {
            return 1;
        }

        @Override
        public int adPoolMaxCapacity() {
            return 1;
        }
    };

    /**
     * Returned by toString, so concatenating BANNER into a string yields "STANDARD" rather than
     * the constant name.
     */
    final String serializedName;

    AdType(final String serializedName) {
        this.serializedName = serializedName;
    }

    public abstract long ttlMillis();

    public abstract int adPoolMinCapacity();

    public abstract int adPoolMaxCapacity();

    @Override
    public String toString() {
        return serializedName;
    }

    @Nullable
    public static AdType parse(@NonNull final String adType) {
        AdType result = null;
        for (final AdType type : values()) {
            // Matches the constant name ignoring case, not the serialized name: "banner" gives
            // BANNER, while "STANDARD" or an unknown string gives null.
            if (type.name().equalsIgnoreCase(adType)) {
                result = type;
                break;
            }
        }
        return result;
    }
}
