/*
 * Static registry that maps network names to their MediationConfig. When the class is first
 * loaded, it tries each class name in a fixed list by reflection and registers every one that
 * exists and implements MediationConfig. Callers can add more configs, list which networks are
 * available on the device, and look up a config by name.
 */
package com.privito.sdk.mediation;

import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MediationAdapterRegistry {
    public static final int ADMOB_APP_INSTALL_NATIVE_UNIQUE_ID = 1;
    public static final int ADMOB_CONTENT_NATIVE_UNIQUE_ID = 2;
    public static final int PRIVITO_NATIVE_UNIQUE_ID = 3;
    public static final int APPLOVIN_NATIVE_UNIQUE_ID = 4;
    public static final int BAIDU_NATIVE_UNIQUE_ID = 5;
    public static final int FACEBOOK_NATIVE_UNIQUE_ID = 6;
    public static final int MOPUB_NATIVE_UNIQUE_ID = 7;
    public static final int INLOCO_NATIVE_UNIQUE_ID = 8;
    /**
     * Equals the number of native identifiers above, which run from 1 to 8.
     */
    public static final int NATIVE_ADAPTERS_NUMBER = 8;

    /**
     * Keyed by every alias a config returns from names(), so one config can appear under several
     * keys.
     */
    private static final Map<String, MediationConfig> configsByName = new HashMap<>(10);

    private static final List<String> adapterClassNames = Collections.unmodifiableList(Arrays.asList(
            "com.privito.sdk.mediation.adcolony.AdColonyMediation",
            "com.privito.sdk.mediation.admob.AdMobMediation",
            "com.privito.sdk.mediation.applovin.ApplovinMediation",
            "com.privito.sdk.mediation.unityads.UnityAdsMediation",
            "com.privito.sdk.mediation.chartboost.ChartboostMediation",
            "com.privito.sdk.mediation.facebook.FacebookMediation",
            "com.privito.sdk.mediation.nornera.NorneRaMediation",
            "com.privito.sdk.mediation.mopub.MopubMediation",
            "com.privito.sdk.mediation.nativex.NativeXMediation",
            "com.privito.sdk.mediation.vungle.VungleMediation",
            "com.privito.sdk.mediation.baidu.BaiduMediation",
            "com.privito.sdk.mediation.admob.DoubleClickAdxMediation"));

    static {
        // Classes that are not in the build make Class.forName throw; the catch below skips them,
        // so only the networks that are present get registered.
        for (String className : adapterClassNames) {
            try {
                Class networkClass = Class.forName(className);
                // A class that exists but does not implement MediationConfig is skipped without
                // error.
                if (MediationConfig.class.isAssignableFrom(networkClass)) {
                    @SuppressWarnings("unchecked") Constructor<MediationConfig>
                            ctor = networkClass.getDeclaredConstructor();
                    // Makes a non-public no-argument constructor callable.
                    ctor.setAccessible(true);
                    add(ctor.newInstance());
                }
            } catch (Exception e) {
                /*NOP*/
            }
        }
    }

    private MediationAdapterRegistry() {
    }

    public static void add(MediationConfig config) {
        // A name that is already registered is overwritten, so the config added last wins.
        for (String name : config.names()) {
            configsByName.put(name, config);
        }
    }

    @NonNull
    public static Set<String> getAvailableAdapters(@NonNull Context context) {
        // A config stored under several aliases is visited once per alias, but the set keeps its
        // name() only once.
        Set<String> available = new HashSet<>(configsByName.size());
        for (MediationConfig adapter : configsByName.values()) {
            // available() decides whether the network is usable in this context; only configs that
            // pass are reported, by name().
            if (adapter != null && adapter.available(context)) {
                available.add(adapter.name());
            }
        }
        return Collections.unmodifiableSet(available);
    }

    @NonNull
    public static MediationConfig getMediationConfig(@NonNull String network)
            throws InvalidConfigurationException {
        // The lookup is an exact, case-sensitive match on any registered alias.
        final MediationConfig config = configsByName.get(network);
        if (config == null) {
            throw new InvalidConfigurationException("Unknown external network [" + network + "]");
        }
        return config;
    }
}
