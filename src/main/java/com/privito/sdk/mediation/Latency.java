/*
 * Records two durations in milliseconds, client and CDN, either of which may be null.
 * Latency.Builder measures them with uptime clocks: a start call records the time, a stop call or
 * build() turns it into a duration. Instances can be merged with apply(), turned into JSON, and
 * written to and read from a Parcel in that same field order.
 */
package com.privito.sdk.mediation;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.jetbrains.annotations.Contract;
import org.json.JSONException;
import org.json.JSONObject;

public class Latency implements Parcelable {
    public static final Creator<Latency> CREATOR = new ParcelCreator();
    /**
     * Null means the duration was not measured.
     */
    private final Long clientLatency;
    private final Long cdnLatency;

    @VisibleForTesting
    Latency(Long clientLatency, Long cdnLatency) {
        this.clientLatency = clientLatency;
        this.cdnLatency = cdnLatency;
    }

    Latency() {
        this(0L, 0L);
    }

    private Latency(Parcel in) {
        clientLatency = readNullableLong(in);
        cdnLatency = readNullableLong(in);
    }

    @Nullable
    private static Long readNullableLong(Parcel in) {
        final long l = in.readLong();
        // -1 marks null in the parcel, so a real duration of -1 would be read back as null.
        return l == -1 ? null : l;
    }

    @Nullable
    public Latency apply(Latency otherLatency) {
        final Builder builder = newBuilder();
        if (otherLatency != null) {
            if (otherLatency.clientLatency != null) {
                builder.clientLatency = otherLatency.clientLatency;
            }
            if (otherLatency.cdnLatency != null) {
                builder.cdnLatency = otherLatency.cdnLatency;
            }
        }
        return builder.build();
    }

    public JSONObject asJson() throws JSONException {
        final JSONObject obj = new JSONObject();
        // org.json drops a key whose value is null, so an unmeasured duration is left out of the
        // object.
        obj.put("client", clientLatency);
        obj.put("cdn", cdnLatency);
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: client first, then
        // CDN.
        dest.writeLong(clientLatency == null ? -1 : clientLatency);
        dest.writeLong(cdnLatency == null ? -1 : cdnLatency);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    static final class ParcelCreator implements Creator<Latency> {
        @Override
        public Latency createFromParcel(Parcel in) {
            return new Latency(in);
        }

        @Override
        public Latency[] newArray(int size) {
            return new Latency[size];
        }
    }

    public static class Builder {
        @Nullable
        private Long clientStartTime;
        @Nullable
        private Long clientLatency;
        @Nullable
        private Long cdnStartTime;
        @Nullable
        private Long cdnLatency;

        public Builder() {
        }

        /**
         * Only the durations are copied; the start times stay null, so build() returns the same
         * values unless new measurements are made.
         */
        private Builder(Latency latency) {
            clientLatency = latency.clientLatency;
            cdnLatency = latency.cdnLatency;
        }

        @NonNull
        @Contract(value = " -> this")
        public Builder startClientMeasure() {
            clientStartTime = SystemClock.uptimeMillis();
            return this;
        }

        @NonNull
        @Contract(value = " -> this")
        public Builder startCdnMeasure() {
            cdnStartTime = SystemClock.uptimeMillis();
            return this;
        }

        @NonNull
        @Contract(value = " -> this")
        public Builder stopClientMeasure() {
            // Stopping without a start sets the duration to null, clearing any earlier value.
            clientLatency = clientStartTime == null ? null :
                    SystemClock.uptimeMillis() - clientStartTime;
            clientStartTime = null;
            return this;
        }

        @NonNull
        @Contract(value = " -> this")
        public Builder stopCdnMeasure() {
            cdnLatency = cdnStartTime == null ? null :
                    (SystemClock.uptimeMillis() - cdnStartTime);
            cdnStartTime = null;
            return this;
        }

        @Nullable
        public Latency build() {
            // An open measurement is closed at build time, but its start time is kept, so a later
            // build() on the same builder reuses the first result.
            if (clientLatency == null && clientStartTime != null) {
                clientLatency = SystemClock.uptimeMillis() - clientStartTime;
            }
            if (cdnLatency == null && cdnStartTime != null) {
                cdnLatency = SystemClock.uptimeMillis() - cdnStartTime;
            }
            // A builder with nothing measured returns null rather than an empty Latency.
            return clientLatency == null && cdnLatency == null ? null :
                    new Latency(clientLatency, cdnLatency);
        }
    }
}
