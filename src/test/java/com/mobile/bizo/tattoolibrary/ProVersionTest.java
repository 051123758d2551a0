/*
 * Drives the pro dialog and the purchases behind it through the activity and checks the outcome in
 * two places: the requests that `BillingClient` records, and the app's pro flags. `BillingClient`
 * keeps its purchases and recorded requests in static lists, so `setUp` empties them before each
 * test. The keyed tests make an RSA pair and set `KeyedMainActivity.keys` before building the
 * activity. A purchase is then seeded either with a real signature made by that pair or with a
 * forged one. The dialog is reached from the help menu entry or from the chooser's buy-all button.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;

/** The pro dialog and the purchases behind it, against the billing stand-in (which sells nothing). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProVersionTest {
	/**
	 * Purchase data for `pro_subscription` with token `token1`, not yet acknowledged. The signed
	 * test signs exactly these UTF-8 bytes and hands the same string to `Purchase`, so the
	 * signature matches only while both use this constant.
	 */
	private static final String PRO_PURCHASE = "{\"productId\":\"pro_subscription\",\"purchaseState\":0,\"purchaseToken\":\"token1\",\"acknowledged\":false}";

	/** The app with a purchase key, as a store build would have; the key pair is the test's own. */
	public static class KeyedMainActivity extends MainActivity {
		/**
		 * Static because Robolectric builds the activity from its class, and an instance cannot be
		 * handed a key. Each keyed test assigns it before calling `start`.
		 */
		static KeyPair keys;

		@Override
		protected String getBillingEncodedPublicKey() {
			// Hands the app the test's public key in its standard encoding, as Base64 on one line
			// with no wraps.
			return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		}
	}

	private MainActivity activity;

	@Before
	public void setUp() {
		// Without this clearing, a purchase or request left over from an earlier test would stay
		// in the static lists and could satisfy a `contains` check here.
		BillingClient.testPurchases.clear();
		BillingClient.requests.clear();
	}

	/**
	 * `setup` runs the activity through create, start and resume. The idle that follows runs
	 * whatever work those steps posted to the main looper.
	 */
	private MainActivity start(Class<? extends MainActivity> type) {
		activity = Robolectric.buildActivity(type).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ProDialog openFromMenu() {
		// Menu clicks closer than the menu's click delay to the start of time are ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.menu_help).performClick();
		idle();
		return shownProDialog();
	}

	private ProDialog shownProDialog() {
		// The null check catches a dialog that was never added. `isShowing` catches one that was
		// added but not shown.
		ProDialog pro = (ProDialog) activity.getSupportFragmentManager().findFragmentByTag("proDialog");
		assertNotNull(pro);
		assertTrue(pro.getDialog().isShowing());
		return pro;
	}

	/**
	 * Free means both flags are off: the pro flag in `Consts` and the full version that a
	 * subscription grants.
	 */
	private void assertFree() {
		assertFalse(Consts.isProVersion(activity));
		assertFalse(UsageManager.isFullVersionFromSubscription(activity));
	}

	@Test
	public void proDialogOpensFromTheChoosersBuyAll() {
		start(MainActivity.class);
		activity.showTattooChooser(null);
		idle();
		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TATTOO_CHOOSER_TAG);
		chooser.getDialog().findViewById(R.id.tattooChooser_buyAll).performClick();
		idle();
		shownProDialog();
	}

	@Test
	public void buyRestoreAndManageReachTheStoreAndTheAppStaysFree() {
		start(MainActivity.class);
		ProDialog pro = openFromMenu();
		assertTrue(BillingClient.requests.contains("connect"));

		pro.getDialog().findViewById(R.id.menu_pro_buy).performClick();
		idle();
		assertTrue(BillingClient.requests.contains("launch pro_subscription"));

		// Cleared so the two checks below see only what the restore click asked for.
		BillingClient.requests.clear();
		pro.getDialog().findViewById(R.id.menu_pro_restore).performClick();
		idle();
		assertTrue(BillingClient.requests.contains("queryPurchases inapp"));
		assertTrue(BillingClient.requests.contains("queryPurchases subs"));

		// Manage (offered to subscribers) opens the store's subscription page.
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=pro_subscription&package=" + activity.getPackageName()));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "store";
		browser.activityInfo.name = "Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
		// Called directly because the manage button is offered to subscribers and this user is
		// free. The registered resolve info lets the view intent find an activity, and the started
		// intent must carry the same page.
		activity.onManageClicked(pro);
		assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());

		assertFree();
	}

	@Test
	public void purchaseWithoutAValidSignatureIsRefused() throws Exception {
		KeyedMainActivity.keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		start(KeyedMainActivity.class);
		// The signature is only the Base64 of the word "forged", not something made with the key.
		// The purchase must therefore leave the app free and unacknowledged.
		BillingClient.testPurchases.add(new Purchase(PRO_PURCHASE, Base64.encodeToString("forged".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
		openFromMenu().getDialog().findViewById(R.id.menu_pro_buy).performClick();
		idle();

		// The purchase flow is still launched; the refusal shows only in the flags and the missing
		// acknowledgement.
		assertTrue(BillingClient.requests.contains("launch pro_subscription"));
		assertFree();
		assertFalse(BillingClient.requests.contains("acknowledge token1"));
	}

	@Test
	public void purchaseSignedWithTheAppsKeyMakesTheAppPro() throws Exception {
		KeyedMainActivity.keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// SHA1withRSA over the purchase JSON, signed with the private half of the pair whose
		// public half `KeyedMainActivity` returns.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KeyedMainActivity.keys.getPrivate());
		signer.update(PRO_PURCHASE.getBytes(StandardCharsets.UTF_8));
		start(KeyedMainActivity.class);
		// Checked first so that the pro state asserted below can only come from this purchase.
		assertFree();
		BillingClient.testPurchases.add(new Purchase(PRO_PURCHASE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
		openFromMenu().getDialog().findViewById(R.id.menu_pro_buy).performClick();
		idle();

		assertTrue(Consts.isProVersion(activity));
		assertTrue(UsageManager.isFullVersionFromSubscription(activity));
		// The token comes from the purchase JSON.
		assertTrue(BillingClient.requests.contains("acknowledge token1"));
	}
}
