/*
 * Turns image responses into bitmaps and builds the JSON parts of an ad request. parse hands an
 * HTTP body to BitmapResponse, and decodeUri decodes content or file URIs. The static helpers
 * assemble the placement, type and request objects; buildRequestJson gathers user data, device
 * details, location, SDK info and the app package. Several optional parts are null when
 * unavailable, and org.json drops a key whose value is put as null, so those keys are left out
 * rather than sent empty.
 */
package com.privito.sdk.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.os.a;

import com.privito.sdk.Privito;
import com.privito.sdk.consts.AdType;
import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.device.DeviceId;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.device.DeviceUtils;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.network.http.InputStreamWrapper;
import com.privito.sdk.network.http.ResponseParser;
import com.privito.sdk.user.UserData;
import com.privito.sdk.user.UserDataStorage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImageResponseParser implements ResponseParser<Bitmap> {

    @Override
    public InputStreamWrapper<Bitmap> parse(int contentLength, InputStream stream) {
        // parse reads nothing itself; the stream and its declared length go to BitmapResponse.
        return new BitmapResponse(contentLength, stream);
    }

    static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
        final ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            // openInputStream can return null, in which case no bitmap is produced; a missing file
            // surfaces as FileNotFoundException.
            if (inputStream != null) {
                return BitmapDecoder.decode(inputStream);
            }
            return null;
        } finally {
            a.b(inputStream);
        }
    }


    private static JSONArray buildClientAdapters(Context context) {
        Set<String> adapters = MediationAdapterRegistry.getAvailableAdapters(context);
        // Returns null rather than an empty array, so the clientAdapters key is left out of the
        // request.
        if (adapters.isEmpty()) {
            return null;
        }

        final JSONArray data = new JSONArray();
        for (String value : adapters) {
            data.put(value);
        }
        return data;
    }

    private static JSONObject buildUserData() throws JSONException {
        final UserData userData = UserDataStorage.getInstance().getUserData();
        final JSONObject userJsonObject = new JSONObject();

        // Only fields that are set appear in the user object.
        if (userData.hasBirthday()) {
            final Date birthday = userData.getBirthday();
            // Fixed US locale formatting, so the digits are always ASCII whatever the device
            // locale.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            userJsonObject.put("birthday", format.format(birthday));
        }

        if (userData.hasGender()) {
            userJsonObject.put("gender", userData.getGender());
        }

        if (userData.hasInterests()) {
            final JSONArray array = new JSONArray();
            for (String x : userData.getInterests()) {
                array.put(x);
            }
            userJsonObject.put("interests", array);
        }

        return userJsonObject;
    }

    static JSONObject buildPlacementJson(Context context,
                                         String placementId,
                                         BannerSize bannerSize,
                                         AdType type) throws JSONException {
        final JSONObject placementJsonObject = new JSONObject();
        placementJsonObject.put("id", placementId);

        final JSONObject sizeJson = new JSONObject();

        // Banner sizes keep their own width and height. Only the interstitial size is replaced by
        // the screen size converted from pixels to density-independent units; for example,
        // 1080x1920 px at density 3 gives 360x640.
        int w = bannerSize.width;
        int h = bannerSize.height;

        switch (bannerSize) {
            case BANNER_SIZE_INTERSTITIAL:
                Point size = DeviceUtils.getScreenSize(context);
                float density = context.getResources().getDisplayMetrics().density;
                w = (int) (size.x / density);
                h = (int) (size.y / density);
                break;
        }

        // Video sizes are forced to landscape with the larger side as w, so 360x640 is sent as w
        // 640, h 360.
        if (type == AdType.VIDEO) {
            sizeJson.put("w", w < h ? h : w);
            sizeJson.put("h", w < h ? w : h);
        } else {
            sizeJson.put("w", w);
            sizeJson.put("h", h);
        }

        placementJsonObject.put("size", sizeJson);
        return placementJsonObject;
    }

    static JSONObject buildRequestJson(Context context,
                                       boolean vastOnly) throws JSONException {
        final JSONObject requestJsonObject = new JSONObject();

        // The user block is sent only when some user data is stored.
        if (!UserDataStorage.getInstance().getUserData().isEmpty()) {
            requestJsonObject.put("user", buildUserData());
        }

        final DeviceInfo additionalDeviceInfo = DeviceInfo.getInstance(context);

        final AdvertisingIdInfoRetriever advertisingIdRetriever = new AdvertisingIdInfoRetriever(context);

        final JSONObject deviceJson = new JSONObject();
        final DeviceId advertisingIdInfo = additionalDeviceInfo.getDeviceId();
        deviceJson.put("id", advertisingIdInfo.id);
        deviceJson.put("idType", advertisingIdInfo.idType);
        deviceJson.put("platform", "ANDROID");
        deviceJson.put("vendor", DeviceInfo.vendor);
        deviceJson.put("model", DeviceInfo.model);
        deviceJson.put("osVersion", DeviceInfo.osVersion);
        deviceJson.put("userAgent", additionalDeviceInfo.getUserAgent());

        final int width = additionalDeviceInfo.getScreenSize().x;
        final int height = additionalDeviceInfo.getScreenSize().y;

        final JSONObject deviceScreenInfo = new JSONObject();

        // The screen size is normalized to portrait with the smaller side as w, so 1920x1080
        // becomes w 1080, h 1920 whatever the current orientation.
        if (width < height) {
            deviceScreenInfo.put("w", width);
            deviceScreenInfo.put("h", height);
        } else {
            deviceScreenInfo.put("w", height);
            deviceScreenInfo.put("h", width);
        }

        deviceJson.put("screenSize", deviceScreenInfo);

        final JSONObject deviceLocaleInfo = new JSONObject();
        deviceLocaleInfo.put("country", additionalDeviceInfo.getLocale().country);
        deviceLocaleInfo.put("language", additionalDeviceInfo.getLocale().language);
        deviceJson.put("locale", deviceLocaleInfo);

        final MobileCarrier mobileCarrier = DeviceUtils.getCarrier(context);
        final JSONObject carrier;
        // Without carrier info the key is put as null and so omitted; the mcc and mnc codes are
        // sent as strings.
        if (mobileCarrier == null) {
            carrier = null;
        } else {
            carrier = new JSONObject();
            carrier.put("mcc", String.valueOf(mobileCarrier.mcc));
            carrier.put("mnc", String.valueOf(mobileCarrier.mnc));
        }

        deviceJson.put("carrier", carrier);
        deviceJson.put("limitTracking", advertisingIdRetriever.isAdTrackingLimited());
        deviceJson.put("screenOrientation", DeviceUtils.getScreenOrientation(context));
        deviceJson.put("connectionType", DeviceUtils.getConnectionType(context));

        requestJsonObject.put("device", deviceJson);

        final GeoLocation locationInfo = DeviceUtils.getLocation(context);
        // A location is sent only when both coordinates are known.
        if (locationInfo.latitude != null && locationInfo.longitude != null) {
            final JSONObject locationJson = new JSONObject();
            locationJson.put("lat", locationInfo.latitude);
            locationJson.put("lon", locationInfo.longitude);

            requestJsonObject.put("location", locationJson);
        }

        final JSONObject sdkJson = new JSONObject();
        // A VAST-only request leaves out the list of mediation adapters.
        if (!vastOnly) {
            sdkJson.put("clientAdapters", buildClientAdapters(context));
        }
        sdkJson.put("version", Privito.sdkVersion());
        // The feature list always holds the single entry CALLBACKS_TRACKING.
        sdkJson.put("features", new JSONArray(Collections.singletonList("CALLBACKS_TRACKING")));
        requestJsonObject.put("sdk", sdkJson);

        final JSONObject applicationJson = buildAppJson(context);
        requestJsonObject.put("app", applicationJson);
        return requestJsonObject;
    }

    static JSONObject buildTypeJson(String adUnitId, AdType type) throws JSONException {
        final JSONObject typeJsonObject = new JSONObject();
        typeJsonObject.put("id", adUnitId);
        // The AdType is stored as an object and appears as its string form when the JSON is
        // written.
        typeJsonObject.put("type", type);
        return typeJsonObject;
    }

    private static JSONObject buildAppJson(Context context) throws JSONException {
        final PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        final JSONObject applicationJson = new JSONObject();
        applicationJson.put("bundle", packageInfo.packageName);
        applicationJson.put("version", packageInfo.versionName);
        return applicationJson;
    }
}
