/*
 * Covers the rating flow end to end, with ManagedDialogShadow installed so managed dialogs go
 * through the app's onCreateDialog(int, Bundle). The rate helper opens the rate dialog from the
 * menu, sets the stars, confirms, and returns any dialog that replaces it. Five stars start the
 * store intent, while two stars lead to a feedback dialog whose text reaches the
 * ReplacementServer. The reminder tests seed the first-run time, run RateNotificationService
 * directly and follow the notification tap to MainActivity.
 */
package com.mobile.bizo.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.mobile.bizo.common.ManagedDialogShadow;
import com.mobile.bizo.server.ReplacementServer;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.RateNotificationClickReceiver;
import com.mobile.bizo.tattoolibrary.RateNotificationManager;
import com.mobile.bizo.tattoolibrary.RateNotificationService;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Rate dialogs, the feedback server and the rate reminder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class)
public class RateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each test gets its own application, so preferences such as the hide flag and the first-run
	 * time start empty.
	 */
	private final TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();

	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Rates through the menu's Rate and returns the dialog that follows, if any. */
	private AlertDialog rate(MainActivity activity, int stars) {
		activity.onRateSelected(null);
		shadowOf(Looper.getMainLooper()).idle();
		// The rate dialog is the latest dialog once the looper drains; the cast fails if some
		// other dialog came last.
		RateDialog dialog = (RateDialog) ShadowDialog.getLatestDialog();
		dialog.getRatingBar().setRating(stars);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when no new dialog followed, as with five stars, where the store opens
		// instead.
		return ShadowDialog.getLatestDialog() != dialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	@Test
	public void fiveStarsOpenTheStorePage() {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		// Registers a store handler for the app's own market link so the five-star path has an
		// activity to start.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		MainActivity activity = launch();

		rate(activity, 5);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(market.getData(), started.getData());
	}

	@Test
	public void twoStarsSendTheFeedbackAndDontShowAgainSticks() throws Exception {
		ReplacementServer server = ReplacementServer.create(0, folder.getRoot()).start();
		try {
			MainActivity activity = launch();
			AlertDialog feedback = rate(activity, 2);
			((EditText) shadowOf(feedback).getView()).setText("The eraser is too slow");
			feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// Polls for feedback/feedback.txt under the server root, up to 200 rounds of 100 ms of
			// looper time plus a 25 ms sleep.
			File stored = new File(folder.getRoot(), "feedback/feedback.txt");
			for (int i = 0; i < 200 && !stored.exists(); i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(25);
			}
			// The stored line is the package name, a tab, the typed text and a newline.
			assertEquals(app.getPackageName() + "\tThe eraser is too slow\n", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
		} finally {
			server.stop();
		}
		// Relaunching after the server has stopped checks that the do-not-show-again flag
		// persisted and that it also suppresses the reminder.
		launch();
		assertTrue(RateActivity.isHideFlagSet(app));
		assertFalse(RateNotificationManager.shouldShowNotification(app));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void dueReminderPostsANotificationWhoseTapReachesTheReceiver() throws Exception {
		// A first run four days back makes the reminder due, so launching MainActivity schedules
		// its alarm.
		app.getSharedPreferences(RateNotificationManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(RateNotificationManager.FIRST_RUN_TIME_KEY, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
		launch();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent targets RateNotificationService, and its saved intent is
		// reused to start the service directly.
		Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(RateNotificationService.class.getName(), alarm.getComponent().getClassName());

		Robolectric.buildService(RateNotificationService.class, alarm).create().startCommand(0, 1);

		Notification notification = shadowOf(notifications()).getNotification(RateNotificationManager.RATE_NOTIFICATION_ID);
		assertNotNull(notification);
		// Posting the notification raises the shown count from 0 to 1.
		assertEquals(1, RateNotificationManager.getShowedCount(app));
		// Sending the content intent leads to MainActivity being started with EXTRA_SHOW_RATE set
		// to true.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra(RateNotificationClickReceiver.EXTRA_SHOW_RATE, false));
	}

	@Test
	public void reminderNotDuePostsNothing() {
		launch();
		// With no stored first-run time the service posts nothing and the count stays 0.
		Robolectric.buildService(RateNotificationService.class).create().startCommand(0, 1);
		assertEquals(0, notifications().getActiveNotifications().length);
		assertEquals(0, RateNotificationManager.getShowedCount(app));
	}
}
