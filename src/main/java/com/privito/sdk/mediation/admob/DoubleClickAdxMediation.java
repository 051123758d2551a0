/*
 * Reuses AdMob's request building and adapters under the doubleclick-adx names. It inherits
 * config, availability, and banner and interstitial building from AdMobMediation, and replaces
 * only the native type mapping and the reported names.
 */
package com.privito.sdk.mediation.admob;

import android.content.Context;

import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;

import java.util.Arrays;
import java.util.List;

public class DoubleClickAdxMediation extends AdMobMediation {

    @Override
    public NativeMediationAdapter buildNativeAdAdapter(Context context,
                                                       String type,
                                                       AdRequestData request,
                                                       boolean cacheAssets,
                                                       NativeMediationListener listener,
                                                       MediationLogger logger) throws InvalidConfigurationException {
        // As in AdMobMediation, the request is built before the type is checked, so an invalid
        // request fails first.
        final AdMobRequestParams requestParams = buildRequest(request);
        switch (type) {
            // Only the unsuffixed native types are accepted; there are no _p1 or _p2 variants
            // here.
            case "doubleclick-adx_ntv_app_inst": {
                return new AdMobAppInstallAdapter(requestParams, context, listener, logger);
            }
            case "doubleclick-adx_ntv_cont_ads": {
                return new AdMobContentAdapter(requestParams, context, listener, logger);
            }
            default: {
                // Other types fail here, including "doubleclick-adx" itself, and the message names
                // admob.
                throw new InvalidConfigurationException(String.format("[%s] not supported on [admob]", type));
            }
        }
    }

    @Override
    public String name() {
        return "doubleclick-adx";
    }

    @Override
    public List<String> names() {
        // Only the native types in this list have a native mapping above.
        return Arrays.asList("doubleclick-adx", "doubleclick-adx_ntv_app_inst", "doubleclick-adx_ntv_cont_ads");
    }

}
