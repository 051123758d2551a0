/*
 * Visibility options extended with a checking time, built from code or from a JSON object.
 */
package com.privito.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONObject;

public class ImpressionOptions extends VisibilityOptions {
    final long checkingTime;

    @VisibleForTesting
    ImpressionOptions(int minSquare, long checkingTime) {
        super(minSquare);
        this.checkingTime = checkingTime;
    }

    public static class Builder {
        @Nullable
        private Long checkingTime;
        @Nullable
        private Integer minSquare;

        public Builder() {}

        public Builder(@NonNull JSONObject json) {
            // -1 is the absent default, so a JSON value of exactly -1 is treated the same as a
            // missing key.
            if (json.optLong("checkingTime", -1) != -1) {
                checkingTime = json.optLong("checkingTime");
            }
            if (json.optInt("minSquare", -1) != -1) {
                minSquare = json.optInt("minSquare");
            }
        }

        @NonNull
        public ImpressionOptions build() {
            // A checking time under 100 is replaced by 500; for example 80 becomes 500, while 100
            // stays as it is. The default is written back into the builder field.
            if (checkingTime == null || checkingTime < 100) {
                checkingTime = 500L;
            }
            // A zero or negative square is replaced by 50.
            if (minSquare == null || minSquare <= 0) {
                minSquare = 50;
            }
            return new ImpressionOptions(minSquare, checkingTime);
        }
    }
}
