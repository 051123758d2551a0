/*
 * A full-screen activity that shows MRAID HTML passed in its launch Intent and reports its state
 * over MRAIDBroadcastReceiver. It builds one MRAIDView as its content, forwards pause and resume
 * to it, and destroys it on exit. The activity is both the view listener and the native-feature
 * listener. An expand sends show, while a close or back press sends hide and the activity
 * finishes. An open-browser request opens the URL, sends click, and finishes the activity when the
 * browser popup is dismissed; all other native features are ignored.
 */
package com.privito.sdk.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class MraidActivity extends Activity implements MRAIDNativeFeatureListener, MRAIDViewListener {

    private MRAIDView mraidView;

    /**
     * The "html" extra carries the ad markup. FLAG_ACTIVITY_NEW_TASK lets a context that is not an
     * activity start this screen.
     */
    public static Intent buildIntent(Context context, String html) {
        return new Intent(context, MraidActivity.class)
                .putExtra("html", html)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String html = getIntent().getStringExtra("html");
        // Without markup, the activity sends hide so listeners see the ad as closed, then ends
        // before any view exists; mraidView stays null, which the lifecycle methods check for.
        if (html == null) {
            MRAIDBroadcastReceiver.sendHideBroadcast(this);
            finish();
            return;
        }
        // This activity serves as both the feature listener and the view listener for the view.
        mraidView = new MRAIDView(this, null, html, this, this, true);
        setContentView(mraidView);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hide is sent after the default back handling, which finishes the activity.
        MRAIDBroadcastReceiver.sendHideBroadcast(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mraidView != null) {
            mraidView.destroy();
        }
        // Called on every destroy, including the case where no view was ever created.
        MRAIDView.Size.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mraidView != null) {
            mraidView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mraidView != null) {
            mraidView.onResume();
        }
    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
        // Close and expand callbacks that come from any other MRAIDView are ignored.
        if (mraidView == this.mraidView) {
            MRAIDBroadcastReceiver.sendHideBroadcast(this);
            finish();
        }
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        // Do nothing
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        // Do nothing
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        // Do nothing
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        // Do nothing
    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        // Every resize request is accepted without any change to the layout here.
        return true;
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
        if (mraidView == this.mraidView) {
            MRAIDBroadcastReceiver.sendShowBroadcast(this);
        }
    }

    @Override
    public void mraidViewLoaded(MRAIDView mraidView) {
        // Do nothing
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        // The activity finishes only when the browser popup is dismissed.
        MRAIDView.Size.openBrowser(this, url, null, new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
                MraidActivity.this.finish();
            }
        });
        // Click is broadcast as soon as openBrowser returns, not when the popup is dismissed.
        MRAIDBroadcastReceiver.sendClickBroadcast(this);
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        // Do nothing
    }
}
