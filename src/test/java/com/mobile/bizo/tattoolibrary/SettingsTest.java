/*
 * Opens the settings screen from the menu and works its entries the way a tap would, then checks
 * the effect elsewhere in the app. That effect may be the editor type chosen next, the ads
 * consent, the rate reminder service, the pro dialog, or the first-run dialogs. Settings is a
 * framework fragment, so it is reached through `getFragmentManager`. The pro dialog and the
 * editor, by contrast, live in the support fragment manager. A fresh activity shows the terms
 * dialog first, so `agreeToTerms` reads it as the latest dialog. Only after that answer does the
 * age dialog appear.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.ManagedDialogShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The settings screen, opened from the menu, and the first-run consent and age dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class)
public class SettingsTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		// First start of the app. It leaves the terms dialog showing, and `agreeToTerms` picks
		// that dialog up as the latest one.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SettingsFragment openSettings() {
		// Menu clicks closer than the menu's click delay to the start of time are ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.menu_settings).performClick();
		idle();
		return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps an entry of the list as the screen's list view does. */
	private static void click(SettingsFragment settings, int keyResId) {
		// Looked up by its key string. The assertion fails early when the key names no preference
		// at all.
		Preference pref = settings.findPreference(settings.getString(keyResId));
		assertNotNull(pref);
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The root adapter flattens the screen into rows, so a position found here is the row the
		// list view shows. `performItemClick` at that position then runs the preference's own
		// click handling.
		ListAdapter entries = screen.getRootAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItem(i) == pref) {
				((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached when the preference exists but is not one of the root adapter's rows.
		fail("not on the screen: " + pref.getKey());
	}

	private static AlertDialog agreeToTerms() {
		// Works only while the terms dialog is still the most recently shown dialog, so it must
		// come before anything else opens one.
		AlertDialog gdpr = (AlertDialog) ShadowDialog.getLatestDialog();
		gdpr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return gdpr;
	}

	@Test
	public void advancedMethodMakesTheNextEditorAdvanced() {
		SettingsFragment settings = openSettings();
		click(settings, R.string.settings_app_method_key);
		AlertDialog methods = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 1 of the method list is the one whose summary then reads "Advanced".
		methods.getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals("Advanced", settings.findPreference(settings.getString(R.string.settings_app_method_key)).getSummary().toString());
		assertTrue(SettingsFragment.isAdvancedMethod(activity));

		// Takes settings off the framework back stack before the editor is shown.
		activity.getFragmentManager().popBackStackImmediate();
		// Gives the editor a 64x64 bitmap without going through photo loading.
		activity.processedBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		activity.showEffectEditor();
		idle();
		Fragment editor = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(editor instanceof EffectFragment);
		// An `EffectFragment` that is not the `SimpleEffectFragment` subclass is the advanced
		// editor.
		assertFalse(editor instanceof SimpleEffectFragment);
	}

	@Test
	public void untickingPersonalisedAdsWithdrawsTheConsent() {
		// Accepting the terms turns personalised ads on, which is why the checkbox starts ticked.
		agreeToTerms();
		assertTrue(AppLibraryActivity.isPersonalizedAdsAccepted(activity));

		SettingsFragment settings = openSettings();
		CheckBoxPreference ads = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.settings_gdpr_key));
		assertTrue(ads.isChecked());
		// One click toggles the checkbox, and the consent stored for the app follows it.
		click(settings, R.string.settings_gdpr_key);

		assertFalse(ads.isChecked());
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(activity));
	}

	@Test
	public void untickedRatingReminderPostsNoReminder() {
		// One click on the rate entry leaves it unticked.
		click(openSettings(), R.string.settings_rate_key);
		// Four days on, the alarm set at the start goes off.
		activity.getSharedPreferences(RateNotificationManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(RateNotificationManager.FIRST_RUN_TIME_KEY, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The alarm scheduled at start carries the service intent. The service is started with
		// that saved intent, as the alarm would start it, with flags 0 and start id 1.
		Intent alarm = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(RateNotificationService.class, alarm).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification exists under the rate notification id.
		assertNull(shadowOf(notifications).getNotification(RateNotificationManager.RATE_NOTIFICATION_ID));
	}

	@Test
	public void versionReadsFreeAndOpensTheProDialog() {
		SettingsFragment settings = openSettings();
		Preference version = settings.findPreference(settings.getString(R.string.settings_version_key));
		// With no purchase, the version entry carries the free title.
		assertEquals(activity.getString(R.string.settings_app_version_free), version.getTitle().toString());

		click(settings, R.string.settings_version_key);

		// The version entry opens the same pro dialog, under the same tag, that the menu opens.
		ProDialog pro = (ProDialog) activity.getSupportFragmentManager().findFragmentByTag("proDialog");
		assertNotNull(pro);
		assertTrue(pro.getDialog().isShowing());
	}

	@Test
	public void firstStartAsksTheAgeAndKeepsTheAnswer() {
		// Answering the terms dialog brings up the age dialog, which must be a different dialog
		// and showing.
		AlertDialog gdpr = agreeToTerms();
		AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(age != gdpr && age.isShowing());

		// The age dialog's content view is the list of ages. Row 1 is stored as `_16_17`, as the
		// assertion below shows.
		ListView ages = (ListView) shadowOf(age).getView();
		ages.performItemClick(null, 1, 1);
		age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(age.isShowing());
		assertEquals(AppLibraryActivity.UserAge._16_17, AppLibraryActivity.getUserAge(activity));
		// The next start asks nothing.
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest == age || !latest.isShowing());
	}
}
