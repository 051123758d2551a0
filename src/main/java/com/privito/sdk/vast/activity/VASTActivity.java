/*
 * Shows a VAST ad full screen in landscape. onCreate reads the parcelled VastModel and the
 * closable flag that newIntent packs, and hands them to a VastView. The view's click, close,
 * completion and error callbacks are relayed as local broadcasts on the "vast_player_events"
 * action, each with a "message" extra. The completed flag, set by the listener, decides whether
 * the back button works. onPause and onResume forward to the view only once it exists.
 */
package com.privito.sdk.vast.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;

import com.privito.sdk.vast.domain.VastModel;
import com.privito.sdk.vast.util.VASTLog;
import com.privito.sdk.vast.widget.VastView;

public class VASTActivity extends Activity {
    private VastView view;
    private boolean completed = false;
    private VastModel model;

    /**
     * The two extra keys written here must match the ones onCreate reads back with
     * getParcelableExtra and getBooleanExtra.
     */
    public static Intent newIntent(Context context, VastModel model, boolean closable) {
        return new Intent(context, VASTActivity.class)
                .putExtra("vastModel", model)
                .putExtra("closable", closable);
    }

    @Override
    public void onBackPressed() {
        VASTLog.d("VASTActivity", "entered onBackPressed");
        if (completed) {
            if (view != null) {
                view.destroy();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int currentOrientation = getResources().getConfiguration().orientation;
        VASTLog.d("VASTActivity", "currentOrientation:" + currentOrientation);

        // When the current configuration is not landscape, only the orientation request is made
        // here. The view, model and listener are built only when onCreate runs with a landscape
        // configuration, so for this instance view stays null and the lifecycle forwards below do
        // nothing.
        if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
            VASTLog.d("VASTActivity", "Orientation is not landscape.....forcing landscape");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else { //is orientation landscape
            // The window feature and fullscreen flags are set before setContentView, which Android
            // requires for requestWindowFeature.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final Intent intent = getIntent();
            model = intent.getParcelableExtra("vastModel");

            // A missing model, or one with neither a media model nor a companion, ends the
            // activity without creating a view.
            if (model == null) {
                VASTLog.e("VASTActivity", "vastModel is null. Stopping activity.");
                finish();
            } else if (model.mediaModel == null && model.companion == null) {
                VASTLog.e("VASTActivity", "Media url and companion object are empty. Stopping activity.");
                finish();
            } else {
                view = new VastView(this);
                final VASTActivity activity = this;
                view.setVast(model);
                // When the launching Intent omits "closable", the close button defaults to
                // enabled.
                view.setCloseButtonEnabled(intent.getBooleanExtra("closable", true));
                view.setListener(new VastView.Listener() {
                    @Override
                    public void onClick() {
                        VASTLog.d(String.format("Video activity sent message [%s]", "video_clicked"));
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("vast_player_events").putExtra("message", "video_clicked"));
                    }

                    @Override
                    public void onClosed() {
                        VASTLog.d(String.format("Video activity sent message [%s]", "video_dismissed"));
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("vast_player_events").putExtra("message", "video_dismissed"));
                        VASTLog.d(String.format("Video activity sent message [%s]", "video_closed"));
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("vast_player_events").putExtra("message", "video_closed"));
                        activity.finish();
                    }

                    @Override
                    public void onCompleted() {
                        // The guard makes a repeated completion callback broadcast
                        // "video_completed" only once. The flag it sets is what later lets
                        // onBackPressed close the activity.
                        if (!completed) {
                            completed = true;
                            VASTLog.d(String.format("Video activity sent message [%s]", "video_completed"));
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("vast_player_events").putExtra("message", "video_completed"));
                        }
                    }

                    @Override
                    public void onError() {
                        VASTLog.e("VASTActivity", "Error while playing video");
                        VASTLog.d(String.format("Video activity sent message [%s]", "video_failed"));
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("vast_player_events").putExtra("message", "video_failed"));
                    }
                });
                setContentView(view);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // view is null when onCreate finished early or put off setup for the orientation change,
        // hence the checks here and in onResume.
        if (view != null) {
            view.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (view != null) {
            view.onResume();
        }
    }
}
