/*
 * Implemented by objects that can report a Latency, which may be null.
 */
package com.privito.sdk.mediation;

import android.support.annotation.Nullable;

public interface Latent {
    @Nullable
    Latency getLatency();
}
