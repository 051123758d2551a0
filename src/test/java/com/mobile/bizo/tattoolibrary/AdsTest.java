/*
 * Runs MainActivity with a shadow that builds managed dialogs the way Android does, and with a
 * ReplacementServer serving config files. The tests check where the native placement view is
 * attached on the menu and gallery screens, and that a pro user gets no ad objects. They also
 * check that showFirstAvailableAd walks its managers in order until MainActivity's own house ad
 * opens, and that the downloaded house-ads window shows at most twice. setUp clears the static
 * adsDataManager by reflection so each test's download starts fresh.
 */
package com.mobile.bizo.tattoolibrary;

import static com.mobile.bizo.TestLooper.runDownload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.server.ReplacementServer;
import com.intentsoftware.addapptr.AATKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.ForType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Banners, the pro check, interstitials on the no-fill stand-ins, and the house-ads window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AdsTest.ShadowManagedDialogs.class)
public class AdsTest {
	/**
	 * Robolectric's Activity.showDialog builds a managed dialog only through onCreateDialog(int);
	 * Android calls onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle), which the
	 * house-ads window implements.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;
		/**
		 * Caches each dialog by id, as Android does for managed dialogs: a dialog is created once
		 * and only prepared on later shows.
		 */
		private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Calls go through the reflector straight to the activity's own methods, so its
			// overrides of onCreateDialog and onPrepareDialog run.
			ManagedDialogs calls = reflector(ManagedDialogs.class, activity);
			if (!dialogs.containsKey(id)) {
				dialogs.put(id, calls.onCreateDialog(id, args));
			}
			// Prepare runs on every show, so the house-ads window can set up its content before
			// each appearance.
			calls.onPrepareDialog(id, dialogs.get(id), args);
			dialogs.get(id).show();
			return true;
		}

		@Implementation
		protected void dismissDialog(int id) {
			dialogs.get(id).dismiss();
		}

		@ForType(Activity.class)
		interface ManagedDialogs {
			Dialog onCreateDialog(int id, Bundle args);

			void onPrepareDialog(int id, Dialog dialog, Bundle args);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = ReplacementServer.create(0, folder.getRoot()).start();
		// The ads config manager is process-wide; each test's app gets its own.
		Field manager = AdsWindowActivity.class.getDeclaredField("adsDataManager");
		manager.setAccessible(true);
		manager.set(null, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static TattooLibraryApp app() {
		return (TattooLibraryApp) RuntimeEnvironment.getApplication();
	}

	private static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static Fragment screen(MainActivity activity) {
		// The current screen is the fragment held in the activity's content container.
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void placementAttachedOnResumeAndAutoHiddenContainerGoneWithoutAd() {
		MainActivity activity = launch();
		// The placement is looked up by the app's native ad id; right after launch its parent is
		// the menu's linearLayout1, which shows it was attached on resume.
		View placement = AATKit.getPlacementView(AATKit.getPlacmentIdForName(app().getNativeAdId()));
		assertSame(screen(activity).getView().findViewById(R.id.linearLayout1), placement.getParent());

		// Moving to the gallery moves the same placement view into that screen's adLayout.
		activity.onGallerySelected((MenuFragment) screen(activity));
		shadowOf(Looper.getMainLooper()).idle();

		View adLayout = screen(activity).getView().findViewById(R.id.adLayout);
		assertSame(adLayout, placement.getParent());
		// With no ad loaded, the container is left GONE.
		assertEquals(View.GONE, adLayout.getVisibility());
	}

	@Test
	public void proUserGetsNoAdCall() {
		// Set before launch so the menu is built without ads, leaving all three ad fields null.
		Consts.setProVersion(app(), true);
		MenuFragment menu = (MenuFragment) screen(launch());

		assertNull(menu.adHolder);
		assertNull(menu.adView);
		assertNull(menu.facebookAdView);
	}

	@Test
	public void interstitialsWithoutFillReportFailureAndTheHouseAdShows() {
		MainActivity activity = launch();
		// Records each callback in call order so the whole sequence can be compared at once.
		final List<String> events = new ArrayList<String>();
		AdCallback callback = new AdCallback() {
			@Override
			public void onAdFailedToLoad(IAdManager adManager) {
				events.add("failed " + adManager.getClass().getSimpleName());
			}

			@Override
			public void onAdOpened(IAdManager adManager) {
				events.add("opened " + adManager.getClass().getSimpleName());
			}
		};

		// Managers are tried in argument order with the activity last; each one that fails reports
		// its failure and the next one is tried.
		boolean shown = AdHelper.showFirstAvailableAd(callback, new ContentCategory(activity, "fullscreen"),
				new FacebookInterstitialAdManager(activity, "facebook"), new AppLovinInterstitialManager(activity), activity);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shown);
		// ContentCategory, Facebook and AppLovin each fail to load, and the activity's house ad is
		// the one that opens.
		assertEquals(Arrays.asList("failed ContentCategory", "failed FacebookInterstitialAdManager",
				"failed AppLovinInterstitialManager", "opened MainActivity"), events);
	}

	@Test
	public void houseAdsWindowShowsDownloadedBannerAtMostTwiceInTenMinutes() throws Exception {
		File dir = new File(folder.getRoot(), "zmasowany/more_apps");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "house.png"));
		// The ads config entry names a banner served from the same folder; its 200-pixel width
		// later proves this image is the one shown.
		Files.write(new File(dir, "ads_config.txt").toPath(), ("type=market\nlink=market://details?id=com.example.house\n"
				+ "package=com.example.house\nbanner=https://" + server.getHost() + "/zmasowany/more_apps/house.png\ntext=House app\n")
				.getBytes(StandardCharsets.UTF_8));
		// Returns only after the downloaded entries are stored.
		runDownload(listener -> AdsWindowActivity.downloadAdsAsync(app(), listener));

		MainActivity activity = launch();
		assertTrue(activity.showAdsWindow());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView banner = (ImageView) dialog.findViewById(R.id.ads_image);
		// A width of 200 matches the served house.png, not a built-in image.
		assertEquals(200, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		dialog.dismiss();

		// A second show within the limit still succeeds.
		assertTrue(activity.showAdsWindow());
		ShadowDialog.getLatestDialog().dismiss();
		// A third attempt right afterwards is refused, in line with the limit of two shows in ten
		// minutes.
		assertFalse(activity.showAdsWindow());
	}
}
