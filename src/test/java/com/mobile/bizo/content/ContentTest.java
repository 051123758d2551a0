/*
 * Robolectric tests that drive background content end to end against a local file server. Each
 * test writes the files the server should answer with under the temporary folder, launches
 * MainActivity, and then polls with runUntil until the app records a download or writes a result
 * before it asserts. setUp gives every test its own WorkManager and a validated network so queued
 * download work can run, and tearDown stops the server and clears that WorkManager. The three
 * promotion tests share one helper that builds a dated, hashed config, fires the scheduled alarms
 * and counts the posted notifications.
 */
package com.mobile.bizo.content;

import static com.mobile.bizo.TestLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.preferences.RemotePreferences;
import com.mobile.bizo.promotion.PromotionNotificationPublisher;
import com.mobile.bizo.common.ManagedDialogShadow;
import com.mobile.bizo.server.ReplacementServer;
import com.mobile.bizo.tattoolibrary.ExtraTattoosContentHelper;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.TattooCategory;
import com.mobile.bizo.tattoolibrary.TattooLibraryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Background content: downloads, promotions, newsletter, preferences provider, logging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class)
public class ContentTest {
	/**
	 * Its root is the server's document root, so serve places files exactly where the server reads
	 * them; it is emptied between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Created fresh in setUp over the temporary folder and stopped in tearDown, so no files served
	 * by one test leak into another.
	 */
	private ReplacementServer server;
	private TattooLibraryApp app;

	@Before
	public void setUp() throws Exception {
		app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		Configuration config = new Configuration.Builder().build();
		// Installing a new WorkManagerImpl as the delegate makes WorkManager.getInstance(app)
		// return a per-test instance with the default configuration, so work queued by earlier
		// tests is not visible here.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
		server = ReplacementServer.create(0, folder.getRoot()).start();
		// WorkManager's network constraint asks for a validated network, which Robolectric's default lacks.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// Attaching the capabilities to the active network is what lets network-constrained
		// download work leave the ENQUEUED state.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so a later test cannot reach this test's WorkManager through getInstance.
		WorkManagerImpl.setDelegate(null);
	}

	/**
	 * The path is relative to the served root; missing parent directories are created and an
	 * existing file is overwritten.
	 */
	private void serve(String path, String text) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private boolean downloaded(int contentId) {
		// ContentHelper keeps one preferences file per content id, named PREFERENCES_NAME plus the
		// id; a missing key reads as 0, so a value above zero means at least one download
		// finished.
		return app.getSharedPreferences(ContentHelper.PREFERENCES_NAME + contentId, Context.MODE_PRIVATE).getLong("lastDownloadTime", 0) > 0;
	}

	@Test
	public void dueDownloadAddsTheExtraCategoryToTheChooser() throws Exception {
		// The config is key=value lines; the categorykey value is the id the assertion below looks
		// for among the loaded categories.
		serve(ExtraTattoosContentHelper.CONFIG_PATH, "name=rose_7\ncategorykey=flowers_dl\ncategory=Downloaded flowers\n");
		launch();
		runUntil(() -> downloaded(ExtraTattoosContentHelper.CONTENT_ID));

		boolean found = false;
		// ORing over every category makes the result independent of category order and of
		// duplicates.
		for (TattooCategory category : app.getTattooManager().getCategories()) {
			found |= "flowers_dl".equals(category.getId());
		}
		assertTrue(found);
	}

	/**
	 * Counts only work still waiting under the unique name; running, finished or cancelled entries
	 * are ignored.
	 */
	private int enqueued(String workName) throws Exception {
		int count = 0;
		for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(workName).get()) {
			count += info.getState() == WorkInfo.State.ENQUEUED ? 1 : 0;
		}
		return count;
	}

	@Test
	public void extraTattoosNextRunStaysInItsOwnChain() throws Exception {
		serve(ExtraTattoosContentHelper.CONFIG_PATH, "name=rose_7\ncategorykey=flowers_dl\n");
		launch();
		String extra = ExtraTattoosContentHelper.class.getCanonicalName(), base = ContentHelper.class.getCanonicalName();
		// Waits until exactly one next run is waiting across both unique work names, then checks
		// that it sits under the extra helper's own name rather than the base ContentHelper's.
		runUntil(() -> downloaded(ExtraTattoosContentHelper.CONTENT_ID) && enqueued(extra) + enqueued(base) == 1);
		assertEquals(1, enqueued(extra));
	}

	// Promotions: the config downloaded from the server arms the alarm; its broadcast posts the notification.
	private int promotionNotifications(long startOffset, long endOffset, boolean rightHash) throws Exception {
		// Dates are written in GMT to match the timezone=utc line of the served config.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		long now = System.currentTimeMillis();
		String start = format.format(new Date(now + startOffset)), end = format.format(new Date(now + endOffset));
		// The expected hash is an MD5 over start, end, timezone and sku joined with fixed
		// separators; the wrong-hash case serves the MD5 of an unrelated string instead.
		String hash = HashHelper.calculateMD5(start + "890asdjk" + end + "xaks09d" + "utc" + "zxvcrpk9" + "pro_sku");
		serve("zmasowany/promotion/config.txt", "start=" + start + "\nend=" + end + "\ntimezone=utc\nsku=pro_sku\n"
				+ "title=Half price\ntext=Until %end\nhash=" + (rightHash ? hash : HashHelper.calculateMD5("another promotion")) + "\n");
		launch();
		// Waits for content id 4's download record before inspecting alarms.
		runUntil(() -> downloaded(4));

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Instead of waiting for alarm times, fires only the alarms whose PendingIntent targets
		// PromotionNotificationPublisher; any other scheduled alarm is left alone.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			PendingIntent operation = alarm.operation;
			if (operation != null && shadowOf(operation).getSavedIntent().getComponent() != null
					&& PromotionNotificationPublisher.class.getName().equals(shadowOf(operation).getSavedIntent().getComponent().getClassName())) {
				operation.send();
			}
		}
		// Draining the main looper lets the delivered broadcast run and post its notification
		// before counting.
		shadowOf(Looper.getMainLooper()).idle();
		int count = 0;
		for (StatusBarNotification notification : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			// Only notifications with the promotion id are counted, so other notifications posted
			// at startup do not affect the result.
			count += notification.getId() == TattooLibraryApp.PROMOTION_CONTENT_NOTIFICATION_ID ? 1 : 0;
		}
		return count;
	}

	@Test
	public void validPromotionInsideItsDatesPostsOneNotification() throws Exception {
		// Start one hour ago and end two days ahead puts now inside the window, so exactly one
		// notification is expected.
		assertEquals(1, promotionNotifications(-TimeUnit.HOURS.toMillis(1), TimeUnit.DAYS.toMillis(2), true));
	}

	@Test
	public void promotionWithWrongHashPostsNone() throws Exception {
		assertEquals(0, promotionNotifications(-TimeUnit.HOURS.toMillis(1), TimeUnit.DAYS.toMillis(2), false));
	}

	@Test
	public void expiredPromotionPostsNone() throws Exception {
		// The window ended a day ago, so even a correct hash must post nothing.
		assertEquals(0, promotionNotifications(-TimeUnit.DAYS.toMillis(3), -TimeUnit.DAYS.toMillis(1), true));
	}

	/**
	 * Depth-first search in child order; returns the first EditText found, or null when the tree
	 * has none.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void newsletterServerReceivesTheAddress() throws Exception {
		MainActivity activity = launch();
		activity.showMailDialog();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Spaces around the address test trimming: the assertion below expects it stored between
		// tabs with no spaces.
		findEditText(dialog.getWindow().getDecorView()).setText(" anna@example.com ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		File stored = new File(folder.getRoot(), "newsletter/emails.txt");
		// Waits for both the server-side file and the activity's hide flag, so the assertion does
		// not run before the request is stored.
		runUntil(() -> stored.exists() && activity.isMailDialogHideFlagSet());
		assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("\tanna@example.com\t"));
	}

	@Test
	public void providerAnswersAStoredValue() {
		// Writes through RemotePreferences, then checks the value landed in the plain
		// SharedPreferences of the same name, reads back through a new instance, and that a key
		// never written returns the supplied default.
		new RemotePreferences(app, "shared_settings").writeString("nick", "Anna");
		assertEquals("Anna", app.getSharedPreferences("shared_settings", Context.MODE_PRIVATE).getString("nick", null));
		assertEquals("Anna", new RemotePreferences(app, "shared_settings").readString("nick", "none"));
		assertTrue(new RemotePreferences(app, "shared_settings").readBoolean("sound", true));
	}

	@Test
	public void reportedExceptionReachesTheCrashLogger() {
		MainActivity activity = launch();
		// Passes null as the first argument; only the throwable is checked below.
		activity.onError(null, new IllegalStateException("tattoo decode failed"));

		boolean found = false;
		// Looks through the crash logger's log tag for an entry carrying this exact throwable
		// message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) {
			found |= item.throwable != null && "tattoo decode failed".equals(item.throwable.getMessage());
		}
		assertTrue(found);
	}
}
