/*
 * A WebView subclass that drives the ad's JavaScript mraid object. Each package-private method
 * builds one or more mraid.* call strings and passes each one to executeJavascript. Pixel geometry
 * taken from a Rect or a Size is converted to density-independent units before it is sent. Once
 * destroy() has run, a flag turns every later script call into a no-op, and the view detaches
 * itself from its parent.
 */
package com.privito.sdk.mraid;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MRAIDWebView extends WebView {

    /**
     * Set only by destroy() and never reset, so a destroyed view stays silent for good.
     */
    private boolean destroyed;

    public MRAIDWebView(Context context) {
        super(context);
    }

    public MRAIDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MRAIDWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scales pixels to the 160 dpi baseline using integer division, which truncates; for example,
     * 300 px at densityDpi 480 gives 300*160/480 = 100. densityDpi must not be zero.
     */
    private static int toDp(int pixel, DisplayMetrics metrics) {
        return pixel * 160 / metrics.densityDpi;
    }

    final void fireReadyEvent() {
        executeJavascript("mraid.fireReadyEvent();");
    }

    final void fireStateChangeEvent(int state) {
        String event = "mraid.fireStateChangeEvent('";
        // The state argument indexes this array: 0 loading, 1 default, 2 expanded, 3 resized, 4
        // hidden. For example, 2 sends mraid.fireStateChangeEvent('expanded'); any value outside 0
        // to 4 throws before any script runs.
        String[] states = new String[]{"loading", "default", "expanded", "resized", "hidden"};
        event += states[state];
        event += "');";
        executeJavascript(event);
    }

    /**
     * Sets the current position of the ad.
     *
     * @param rect    Position of ad
     * @param metrics Display metrics
     */
    final void setCurrentPosition(Rect rect, DisplayMetrics metrics) {
        // Sends left, top, width and height in dp; for example, Rect(0,100,720,1380) at densityDpi
        // 320 becomes mraid.setCurrentPosition(0,50,360,640).
        String js = "mraid.setCurrentPosition(" + toDp(rect.left, metrics) + "," + toDp(rect.top, metrics) + "," + toDp(rect.width(), metrics) + "," + toDp(rect.height(), metrics) + ");";
        executeJavascript(js);
    }

    /**
     * Sets the max size of the ad.
     *
     * @param size    Size of ad
     * @param metrics Display metrics
     */
    final void setMaxSize(MRAIDView.Size size, DisplayMetrics metrics) {
        executeJavascript("mraid.setMaxSize(" + toDp(size.width, metrics) + "," + toDp(size.height, metrics) + ");");
    }

    final void executeJavascript(String js) {
        // Null or empty scripts and any call made after destroy() are dropped without error.
        if (TextUtils.isEmpty(js) || destroyed) {
            return;
        }
        // Above KitKat (API 19), evaluateJavascript runs the script with no result callback; on
        // API 19 and below the script is loaded as a javascript: URL.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {
            String url = "javascript:" + js;
            loadUrl(url);
        }
    }

    /**
     * Sets the default position of the ad.
     *
     * @param rect    Position of the ad
     * @param metrics Display metrics
     */
    final void setDefaultPosition(Rect rect, DisplayMetrics metrics) {
        executeJavascript("mraid.setDefaultPosition(" + toDp(rect.left, metrics) + "," + toDp(rect.top, metrics) + "," + toDp(rect.width(), metrics) + "," + toDp(rect.height(), metrics) + ");");
    }

    /**
     * Sets the screen size of the device.
     *
     * @param size    Size of screen
     * @param metrics Display metrics
     */
    final void setScreenSize(MRAIDView.Size size, DisplayMetrics metrics) {
        executeJavascript("mraid.setScreenSize(" + toDp(size.width, metrics) + "," + toDp(size.height, metrics) + ");");
    }

    final void fireViewableChangeEvent(boolean viewable) {
        executeJavascript("mraid.fireViewableChangeEvent(" + viewable + ");");
    }

    /**
     * Five separate calls tell the ad that calendar, inline video, SMS, store-picture and
     * telephone features are unavailable.
     */
    final void disableUnsupportedFeatures() {
        executeJavascript("mraid.setSupports(mraid.SUPPORTED_FEATURES.CALENDAR, false);");
        executeJavascript("mraid.setSupports(mraid.SUPPORTED_FEATURES.INLINEVIDEO, false);");
        executeJavascript("mraid.setSupports(mraid.SUPPORTED_FEATURES.SMS, false);");
        executeJavascript("mraid.setSupports(mraid.SUPPORTED_FEATURES.STOREPICTURE, false);");
        executeJavascript("mraid.setSupports(mraid.SUPPORTED_FEATURES.TEL, false);");
    }

    /**
     * True sends 'interstitial' and false sends 'inline'.
     */
    final void setPlacementType(boolean enabled) {
        executeJavascript("mraid.setPlacementType('" + (enabled ? "interstitial" : "inline") + "');");
    }

    @Override
    public void destroy() {
        super.destroy();
        // After the flag is set, executeJavascript ignores all further calls; the view then leaves
        // its parent and drops its child views.
        destroyed = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
    }
}
