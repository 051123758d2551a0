/*
 * Exercises the more-apps screen and the menu's like button against files placed under the
 * ReplacementServer's root. The first test opens MoreAppsActivity before any download and sees its
 * built-in banners. It then serves a two-entry config, downloads it and sees exactly those two
 * banners, the first of which opens its store link. The second test runs the app-ad button worker
 * directly with the app's content helper, then checks that MainActivity's like button shows the
 * downloaded text and opens the downloaded link. setUp creates the served folder and clears the
 * process-wide manager.
 */
package com.mobile.bizo.moreapps;

import static com.mobile.bizo.TestLooper.runDownload;
import static com.mobile.bizo.TestLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.adbutton.AppAdButtonDownloadingService;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.ParcelableUtil;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.server.ReplacementServer;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** The more-apps list (built in, then downloaded) and the menu's like button with a downloaded app ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreAppsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ReplacementServer server;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Files written here are served under /zmasowany/more_apps/ on the server host, which is
		// the address servePng builds.
		dir = new File(folder.getRoot(), "zmasowany/more_apps");
		dir.mkdirs();
		server = ReplacementServer.create(0, folder.getRoot()).start();
		// The more-apps config manager is process-wide; each test's app gets its own.
		MoreAppsActivity.moreAppsDataManager = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static TattooLibraryApp app() {
		return (TattooLibraryApp) RuntimeEnvironment.getApplication();
	}

	/** Serves a banner or icon PNG and returns its address. */
	private String servePng(String name) throws Exception {
		// A blank 120 by 40 RGB image is enough, since the tests check only that banners and icons
		// load, not their pixels.
		ImageIO.write(new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
		return "https://" + server.getHost() + "/zmasowany/more_apps/" + name;
	}

	private void serve(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Lets the store open the link, as on a phone with a store app. */
	private static void installStoreFor(String link) {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		// Registers a handler for exactly this VIEW intent and URI, giving the app an activity to
		// start for that link.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), store);
	}

	private static ViewGroup banners(MoreAppsActivity activity) {
		return (ViewGroup) activity.findViewById(R.id.more_apps_bannersLayout);
	}

	@Test
	public void showsBuiltInAppsThenDownloadedOnesAndTapOpensStore() throws Exception {
		Intent intent = new Intent(app(), MoreAppsActivity.class).putExtra(MoreAppsActivity.MORE_APPS_TITLE_KEY, "More apps");
		MoreAppsActivity builtIn = Robolectric.buildActivity(MoreAppsActivity.class, intent).setup().get();
		// Before any download the screen shows its built-in list, which has three banners here.
		assertEquals(3, banners(builtIn).getChildCount());
		assertEquals("More apps", ((TextView) builtIn.findViewById(R.id.more_apps_title)).getText().toString());

		// Config entries are key=value lines with a blank line between apps, and both entries
		// point at PNGs written to the same folder.
		serve("config.txt", "type=market\nlink=market://details?id=com.example.one\npackage=com.example.one\nbanner=" + servePng("one.png")
				+ "\n\ntype=market\nlink=market://details?id=com.example.two\npackage=com.example.two\nbanner=" + servePng("two.png") + "\n");
		// Returns only after the listener reports the entries as persisted, so the next activity
		// reads the downloaded list.
		runDownload(listener -> MoreAppsActivity.downloadMoreAppsAsync(app(), listener));

		MoreAppsActivity downloaded = Robolectric.buildActivity(MoreAppsActivity.class, intent).setup().get();
		// The two downloaded entries replace the three built-in banners.
		assertEquals(2, banners(downloaded).getChildCount());
		installStoreFor("market://details?id=com.example.one");
		((ViewGroup) banners(downloaded).getChildAt(0)).getChildAt(0).performClick();
		Intent store = shadowOf(downloaded).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.example.one"), store.getData());
	}

	@Test
	public void likeButtonShowsDownloadedAppAdAndTapOpensItsLink() throws Exception {
		serve("app_ad_buttons.txt", "type=market\nlink=market://details?id=com.example.liked\npackage=com.example.liked\nicon="
				+ servePng("liked.png") + "\ntext=Try Liked\n");
		// The work the app enqueues: the helper travels marshalled in the work's input data.
		Data input = new Data.Builder().putString(ContentDownloadingService.EXTRA_CONTENT_HELPER,
				Base64.encodeToString(ParcelableUtil.marshall(app().getAppAdButtonContentHelper()), 0)).build();
		// Worker parameters are built by hand, with a single-thread executor and nulls for the
		// rest, so the worker runs without WorkManager scheduling it.
		WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
				new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
		ListenableFuture<ListenableWorker.Result> work = new AppAdButtonDownloadingService(app(), params).startWork();
		// Waits until the worker's future completes.
		runUntil(work::isDone);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView like = (TextView) activity.findViewById(R.id.menu_like);
		// The like button's text comes from the text field of the downloaded ad.
		assertEquals("Try Liked", like.getText().toString());

		installStoreFor("market://details?id=com.example.liked");
		// The clock is moved on one second before the tap, and the test relies on this for the
		// click to start the store.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		like.performClick();
		assertEquals(Uri.parse("market://details?id=com.example.liked"), shadowOf(activity).getNextStartedActivity().getData());
	}
}
