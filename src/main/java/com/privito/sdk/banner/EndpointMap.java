/*
 * Holds the handshake URL in a static field and a thread-safe map from ad unit id to endpoint. The
 * handshake URL starts as ENDPOINT and can be replaced through setHandshakeUrl, which writes the
 * field by reflection after trimming a trailing slash, whereas putEndpoint normalizes the other
 * way and makes each stored endpoint end with a slash.
 */
package com.privito.sdk.banner;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.logger.Logger;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoint map storage
 */
public class EndpointMap {
    public static final String ENDPOINT = "https://api.adserver.example";
    private static final EndpointMap INSTANCE = new EndpointMap();
    private final Map<String, String> endpointMap;
    @Keep
    @SuppressWarnings("FieldCanBeLocal")
    private static String handshakeURL = ENDPOINT;

    private EndpointMap() {
        endpointMap = new ConcurrentHashMap<>();
    }

    public static EndpointMap getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unused")
    public static void setHandshakeUrl(@NonNull String handshakeUrl) throws NoSuchFieldException, IllegalAccessException {
        Field field = EndpointMap.class.getDeclaredField("handshakeURL");
        field.setAccessible(true);
        // Only one slash is removed, so "a//" becomes "a/".
        if (handshakeUrl.endsWith("/")) {
            handshakeUrl = handshakeUrl.substring(0, handshakeUrl.length() - 1);
        }
        field.set(null, handshakeUrl);
    }

    public static String getHandshakeUrl() {
        return handshakeURL;
    }

    @Nullable
    public String getEndpoint(@NonNull final String adUnitId) {
        // Returns null for ad unit ids never stored.
        return endpointMap.containsKey(adUnitId) ? endpointMap.get(adUnitId) : null;
    }

    public void putEndpoint(final String adUnitId, String endpoint) {
        // Null arguments are logged and ignored; ConcurrentHashMap accepts neither null keys nor
        // null values.
        if (adUnitId == null || endpoint == null) {
            Logger.debug("Not correct values for endpoint");
        } else {
            if (!endpoint.endsWith("/")) {
                // "api/v1" is stored as "api/v1/", while "api/v1/" is stored unchanged.
                endpoint += "/";
            }
            endpointMap.put(adUnitId, endpoint);
        }
    }
}
