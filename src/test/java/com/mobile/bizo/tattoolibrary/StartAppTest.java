/*
 * Robolectric tests that start the app through the manifest's launcher intent and check the first
 * screens, the start button and the consent and age dialogs. launch resolves the launcher
 * activity, asserts it is MainActivity, drives it to resumed and drains the main looper, so each
 * test begins after startup work and first dialogs have been posted. One test also renders the
 * activity and any showing dialog into a PNG under target. The country tests set the SIM country
 * before launch, which decides whether the first dialog asks for consent or for age.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.mobile.bizo.common.ManagedDialogShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone would: the Application from the manifest, then the launcher activity
 * driven to resumed. Run alone it is the start command: it writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class)
public class StartAppTest {

	private MainActivity launch() {
		TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when no activity declares MAIN/LAUNCHER, which
		// the assertion message reports.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no MAIN/LAUNCHER activity in the manifest", launcher);
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		// Building with the launcher intent gives the activity the same intent a home-screen start
		// would.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void startShowsMenuAndWritesScreen() throws Exception {
		MainActivity activity = launch();

		// The menu fragment must occupy the activity's content container after startup.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MenuFragment);
		assertTrue(activity.findViewById(R.id.menu_start).isShown());
		assertTrue(activity.findViewById(R.id.menu_settings).isShown());

		// The screen as the phone shows it: the activity, and the first-run dialog over it.
		View decor = activity.getWindow().getDecorView();
		// Relies on launch having laid out the decor view so width and height are positive;
		// Bitmap.createBitmap rejects zero sizes.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// save and restore undo the translation so it only applies to the dialog drawing.
			canvas.save();
			// Centres the dialog over the activity, e.g. a 1080-pixel-wide screen and a
			// 900-pixel-wide dialog give an x offset of 90.
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
			canvas.restore();
		}
		// Resolved against the working directory and made absolute so the printed path can be
		// opened directly.
		File png = new File("target", "start-screen.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start screen written to " + png);
		// An empty file would mean compress wrote nothing.
		assertTrue(png.length() > 0);
	}

	@Test
	public void startButtonOpensPhotoSourceDialog() {
		MainActivity activity = launch();
		// Menu clicks closer than the menu's click delay to the start of time are ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Clicked only after the one-second idle above, so the menu's click delay no longer
		// discards it.
		activity.findViewById(R.id.menu_start).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The dialog is found by the fragment tag it is shown under.
		PhotoSourceDialog dialog = (PhotoSourceDialog) activity.getSupportFragmentManager().findFragmentByTag("photoSourceDialog");
		assertNotNull(dialog);
		assertTrue(dialog.getDialog().isShowing());
		assertNotNull(dialog.getDialog().findViewById(R.id.menu_source_camera_layout));
	}

	@Test
	public void agreeingToTermsThenAsksUserAgeUntilOneIsChosen() {
		MainActivity activity = launch();
		AlertDialog gdpr = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(gdpr.isShowing());

		// The positive button of the first-run dialog accepts the terms and should chain into the
		// age dialog.
		gdpr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(MainActivity.isGDPRAccepted(activity));
		AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
		// A new dialog object, not the consent dialog left on screen, must now be showing.
		assertTrue(age != gdpr && age.isShowing());
		assertEquals(activity.getString(R.string.userage_message), shadowOf(age).getMessage().toString());

		// OK without a chosen age keeps the dialog open.
		age.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(age.isShowing());
		// Nothing is stored until an age is chosen, so the stored age stays null.
		assertEquals(null, MainActivity.getUserAge(activity));
	}

	@Test
	public void aUserInEstoniaIsAskedForConsent() {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("ee");
		MainActivity activity = launch();

		AlertDialog gdpr = (AlertDialog) ShadowDialog.getLatestDialog();
		gdpr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first dialog for this SIM country is the consent dialog, and accepting it must
		// record acceptance.
		assertTrue(MainActivity.isGDPRAccepted(activity));
	}

	@Test
	public void aUserInTheUnitedStatesIsAskedOnlyForAge() {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("us");
		MainActivity activity = launch();

		AlertDialog age = (AlertDialog) ShadowDialog.getLatestDialog();
		// For this SIM country the very first dialog is already the age question, with no consent
		// step before it.
		assertEquals(activity.getString(R.string.userage_message), shadowOf(age).getMessage().toString());
	}
}
