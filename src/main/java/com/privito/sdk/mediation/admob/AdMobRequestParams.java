/*
 * Holds one AdMob request: the ad unit id from the server parameters, plus test devices, location,
 * birthday and gender from the merged config. toAdRequest turns these into a Google Mobile Ads
 * AdRequest and logs each optional targeting value it applies.
 */
package com.privito.sdk.mediation.admob;

import android.location.Location;

import com.privito.sdk.mediation.MediationLogger;
import com.google.android.gms.ads.AdRequest;

import java.util.Date;
import java.util.Set;

/**
 * Represents the request's data.
 * <p>
 * It contains all important information to send a retrieve request.
 */
class AdMobRequestParams {

    final String adUnitId;

    final Set<String> testDeviceIds;

    final Location location;

    final Date birthday;

    /**
     * Boxed so null can mean no gender was given; toAdRequest then skips it.
     */
    final Integer gender;

    AdMobRequestParams(ServerParameters serverParameters, AdMobConfig config) {
        this.adUnitId = serverParameters.adUnitId;
        // Holds the same set object as the config, and toAdRequest iterates it, so it must not be
        // null.
        this.testDeviceIds = config.testDeviceIds;
        this.location = config.location;
        this.birthday = config.birthday;
        this.gender = config.gender;
    }

    /**
     * Return configured AdRequest
     *
     * @return {@link com.google.android.gms.ads.AdRequest}
     **/
    AdRequest toAdRequest(MediationLogger log) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        for (String testDeviceId : testDeviceIds) {
            adRequestBuilder.addTestDevice(testDeviceId);
        }
        // Null targeting fields are left out of the request rather than sent.
        if (location != null) {
            adRequestBuilder.setLocation(location);
            log.debug("This location setted in AdMob: " + location);
        }
        if (birthday != null) {
            adRequestBuilder.setBirthday(birthday);
            log.debug("This user birthday setted in AdMob from Birthday field: " + birthday);
        }
        if (gender != null) {
            adRequestBuilder.setGender(gender);
            log.debug("This user GENDER setted in AdMob: " + gender);
        }
        return adRequestBuilder.build();
    }

}
