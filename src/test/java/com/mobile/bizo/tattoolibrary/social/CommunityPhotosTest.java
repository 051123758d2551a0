/*
 * Exercises the community photo screens end to end under Robolectric, against a local
 * ReplacementServer with a UsersContentServer handler. setUp starts the server, installs a
 * WorkManager on an in-memory database, marks the network validated and launches MainActivity.
 * Each test then clicks through tabs, dialogs and the viewer, and checks both the app's
 * UsersContentDatabase and the handler's photos map. Other users' photos and likes go straight to
 * the server over HTTP, signed by sign(). Main-looper work runs only when the test drains it, so
 * each click is followed by idle() or a runUntil wait before the UI is read.
 */
package com.mobile.bizo.tattoolibrary.social;

import static com.mobile.bizo.TestLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.server.ReplacementServer;
import com.mobile.bizo.server.UsersContentServer;
import com.mobile.bizo.signin.SignInActivity;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.SaveImageTask;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * Community photos on the replacement server: upload and sync, the viewer's like / report /
 * delete, the ranking and a profile, and a cancelled sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityPhotosTest {
	/**
	 * The signed-in account in most tests; uploads are checked to carry its SHA-256 as the author
	 * hash.
	 */
	private static final String ME = "tester@example.com";

	/**
	 * Gives each test an empty folder for the server's files, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ReplacementServer server;
	private UsersContentServer photos;
	private TattooLibraryApp app;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = ReplacementServer.create(0, folder.newFolder("server"));
		photos = new UsersContentServer();
		// Registered before start, so the handler is in place before the first request.
		server.register(UsersContentServer.PATH, photos);
		server.start();
		// The account for the sign-in step. cancelledSignInLeavesAppUsable clears it so that
		// sign-in ends without one, and tearDown clears it because system properties outlive a
		// test.
		System.setProperty(SignInActivity.ACCOUNT_PROPERTY, ME);
		app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		// WorkManager on an in-memory database, on a validated network (the sync needs one).
		Configuration config = new Configuration.Builder().build();
		// setDelegate replaces the process-wide WorkManager instance, so the app's
		// WorkManager.getInstance calls get this one. tearDown resets it to null so that the next
		// test does not reuse it.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// The capabilities are attached to the active network, so checks for a validated internet
		// connection pass.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, resume and visible; the idle() after
		// it runs the work those steps posted.
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		idle();
	}

	@After
	public void tearDown() {
		System.clearProperty(SignInActivity.ACCOUNT_PROPERTY);
		server.stop();
		WorkManagerImpl.setDelegate(null);
	}

	@Test
	public void uploadReachesServerAndShowsInMineAfterSync() throws Exception {
		UsersContentGalleryFragment mine = (UsersContentGalleryFragment) openTab(3);
		assertEquals(0, mine.displayedPhotos.size());
		// Opening the screen started a sync; let it end first.
		runUntil(() -> !"1970-01-01 00:00:00".equals(app.getUsersContentDatabase().getLastUpdate()));

		// Upload a saved photo: pick it, sign in, accept the terms once.
		mine.uploadButton.performClick();
		// The upload button asked for a picture through startActivityForResult. The test takes
		// that request and answers it with the saved file's Uri, as a picker would.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri photo = Uri.fromFile(savedPhoto("saved.jpg"));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		idle();
		// Each getNextStartedActivityForResult removes the request it returns, so the picker must
		// be answered first; the next request is the sign-in.
		answerSignIn();
		PhotoUploader uploader = activity.getPhotoUploader();
		uploader.termsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Uploads are keyed by buildFileKey of the picked Uri, the same key the database wait
		// below uses.
		assertTrue(app.getUsersContentManager().isUploading(PhotoUploader.buildFileKey(photo)));

		runUntil(() -> app.getUsersContentDatabase().hasPhoto(PhotoUploader.buildFileKey(photo), HashHelper.calculateSHA256(ME)));
		// The server held no photos before, so this upload is expected as photo 1. Bytes FF D8 are
		// the JPEG start marker.
		UsersContentServer.Photo stored = photos.photos.get(1);
		assertEquals(HashHelper.calculateSHA256(ME), stored.authorHash);
		assertTrue(stored.jpeg.length > 0 && stored.jpeg[0] == (byte) 0xFF && stored.jpeg[1] == (byte) 0xD8);

		// A fresh screen reloads the gallery, which now holds the synced photo.
		mine = (UsersContentGalleryFragment) reopenTab(3);
		assertEquals(1, mine.displayedPhotos.size());
		assertEquals(1, mine.gridView.getAdapter().getCount());
	}

	@Test
	public void publishFromGallerySendsTheCategoryShownChecked() throws Exception {
		// The category dialog is expected to check the first category, Arms, whose id is 5.
		photos.addCategory(5, "Arms");
		photos.addCategory(6, "Legs");
		// Starts a sync; the wait ends once categories reach the local database, before the dialog
		// reads them.
		activity.initUsersContent();
		runUntil(() -> !app.getUsersContentDatabase().getCategories().isEmpty());
		SaveImageTask.saveImage(app, Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888));

		// Gallery, the saved photo, Publish; sign in, OK on the category as shown, accept the terms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		activity.findViewById(R.id.menu_gallery).performClick();
		idle();
		((GridView) activity.findViewById(R.id.galleryView)).performItemClick(null, 0, 0);
		idle();
		// Publishing needs sign-in first, then the category dialog.
		activity.findViewById(R.id.photo_middle).performClick();
		answerSignIn();
		AlertDialog categories = activity.getPhotoUploader().categoryDialog;
		ListView rows = categories.getListView();
		// Worked case: the checked row reads Arms, so OK must send id 5, not 6, as checked on
		// server photo 1.
		assertEquals("Arms", rows.getItemAtPosition(rows.getCheckedItemPosition()));
		categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		activity.getPhotoUploader().termsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		runUntil(() -> photos.photos.containsKey(1));
		assertEquals(5, photos.photos.get(1).categoryId);
	}

	@Test
	public void likeReportAndDeleteReachServerAndChangeViewer() throws Exception {
		// Server photo 1, authored by ME.
		postPhoto(ME, "mine.jpg");
		activity.initUsersContent();
		runUntil(() -> app.getUsersContentDatabase().getPhoto(1) != null);
		// With the account set to ME, the viewer treats photo 1 as the user's own, so it is
		// deletable.
		app.getUsersContentManager().setAccountName(ME);

		UsersContentViewerFragment viewer = openViewer();
		assertTrue(viewer.isDeletable());
		viewer.likeButton.performClick();
		assertEquals(activity.getString(R.string.users_content_viewer_liked), viewer.likeText.getText().toString());
		// The like counts locally at once, before anything is sent.
		assertEquals(1, app.getUsersContentDatabase().getPhoto(1).getLikesCount());

		viewer.onReportClick();
		ListView issues = findListView(viewer.reportDialog.getWindow().getDecorView());
		// Checks the second issue row; the server must then record
		// ReportIssue.values()[1].issueId.
		issues.setItemChecked(1, true);
		viewer.reportDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.users_content_viewer_reported), viewer.optionsReportText.getText().toString());

		viewer.confirmDelete();
		viewer.deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(viewer.isDeletable());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("usersContentViewer"));

		// The like, report and delete were kept locally; this sends them, and the wait ends once
		// the server shows the delete and a report.
		activity.startPendingUploads();
		runUntil(() -> photos.photos.get(1).deleted && !photos.photos.get(1).reports.isEmpty());
		assertEquals(1, photos.photos.get(1).likes);
		assertEquals(Integer.valueOf(UsersContentPhoto.ReportIssue.values()[1].issueId), photos.photos.get(1).reports.get(0));
		// Tab 1, the popular gallery, no longer lists the deleted photo.
		assertEquals(0, ((UsersContentGalleryFragment) reopenTab(1)).displayedPhotos.size());
	}

	@Test
	public void viewerShowsNextPhotoAfterCancelledLoading() throws Exception {
		postPhoto("anna@gmail.com", "a1.jpg");
		postPhoto("anna@gmail.com", "a2.jpg");
		activity.initUsersContent();
		runUntil(() -> app.getUsersContentDatabase().getPhoto(2) != null);

		UsersContentViewerFragment viewer;
		int first;
		// A slow network: the server answers nothing until the block ends.
		synchronized (photos) {
			// Opened while this thread holds the photos monitor, so the first photo's load is
			// still waiting when currentPhotoId is read.
			viewer = openViewer();
			first = viewer.currentPhotoId;
			// The user backs out of the loading dialog, then goes on to the next photo.
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading instanceof ProgressDialog && loading.isShowing());
			// Cancelling abandons the first load; the next click starts another while the server
			// is still held.
			loading.cancel();
			idle();
			viewer.nextImage.performClick();
		}
		// Leaving the block lets the server answer, and the wait ends when the viewer's task
		// manager has no work left.
		runUntil(() -> !viewer.taskManager.isBusy());
		assertNotEquals(first, viewer.currentPhotoId);
		assertNotNull("next photo not shown", viewer.effectView.getBaseBitmap());
		assertFalse(viewer.effectView.getBaseBitmap().isRecycled());
	}

	@Test
	public void rankingListsAuthorsAndOpensProfile() throws Exception {
		// Photos get ids in posting order: anna's are 1 and 2, bob's is 3. Liking photo 2 gives
		// anna 1 like and bob 0.
		postPhoto("anna@gmail.com", "a1.jpg");
		postPhoto("anna@gmail.com", "a2.jpg");
		postPhoto("bob@example.com", "b1.jpg");
		get("like.py?id=2&h=" + sign("2"));
		activity.initUsersContent();
		runUntil(() -> app.getUsersContentDatabase().getPhoto(3) != null);

		UsersContentRankingFragment ranking = (UsersContentRankingFragment) openTab(0);
		// The ranking tab starts a sign-in as it opens, and the list fills only after it is
		// answered.
		answerSignIn();
		runUntil(() -> ranking.rankingList.getAdapter() != null);
		// Three rows: anna, bob and the signed-in user, who has no photos. Anna leads with 1 like.
		// Bob and the user both have 0, so the user may be second or third, hence the either-or
		// check.
		assertEquals(3, ranking.rankingList.getAdapter().getCount());
		UsersContentAuthor first = (UsersContentAuthor) ranking.rankingList.getAdapter().getItem(0);
		assertEquals("anna@gmail.com", first.getName());
		assertEquals(1, first.getAllLikesCount());
		assertTrue(((UsersContentAuthor) ranking.rankingList.getAdapter().getItem(2)).isMe()
				|| ((UsersContentAuthor) ranking.rankingList.getAdapter().getItem(1)).isMe());

		ranking.rankingList.performItemClick(null, 0, 0);
		idle();
		UsersContentRankingProfileFragment profile = (UsersContentRankingProfileFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("usersContentProfile");
		// The profile shows the name without its mail domain, and anna's two photos.
		assertEquals("anna", profile.nameView.getText().toString());
		assertEquals(2, profile.galleryView.getAdapter().getCount());
	}

	@Test
	public void cancelledSignInLeavesAppUsable() throws Exception {
		// With no account set, the sign-in step returns none.
		System.clearProperty(SignInActivity.ACCOUNT_PROPERTY);
		UsersContentRankingFragment ranking = (UsersContentRankingFragment) openTab(0);
		answerSignIn();
		assertNull(ShadowToast.getLatestToast());
		assertFalse(ranking.awaitingSignIn);

		UsersContentGalleryFragment popular = (UsersContentGalleryFragment) openTab(1);
		final boolean[] dismissed = new boolean[1];
		// An upload whose sign-in is cancelled must report itself dismissed with uploadFinished
		// true, queue nothing and store no local author.
		activity.getPhotoUploader().upload(Uri.fromFile(savedPhoto("other.jpg")), false, new PhotoUploader.UploadCallback() {
			@Override
			public void onUploadDismissed(PhotoUploader source, boolean uploadFinished) {
				dismissed[0] = uploadFinished;
			}

			@Override
			public void onUploadSucceeded(PhotoUploader source) {
			}
		});
		answerSignIn();
		assertTrue(dismissed[0]);
		assertTrue(app.getUsersContentDatabase().getPendingUploads().isEmpty());
		assertNull(app.getUsersContentDatabase().getLocalAuthor());

		// Still usable: the tabs answer and the ranking offers sign-in again.
		assertTrue(popular.getView().isShown());
		// Opening the ranking again must start a new sign-in request.
		openTab(0);
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	// ---- helpers ----

	private Fragment openTab(int index) {
		// The screen is opened from the menu only once; later calls reuse the tabs fragment found
		// under the usersContent tag.
		if (activity.getSupportFragmentManager().findFragmentByTag("usersContent") == null) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			activity.findViewById(R.id.menu_users_content).performClick();
			idle();
		}
		UsersContentTabsFragment tabs = (UsersContentTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("usersContent");
		tabs.tabs.getTabAt(index).select();
		idle();
		// The adapter caches a page only once selecting its tab has created it; a null here fails
		// the test at once.
		Fragment page = tabs.adapter.getCachedFragment(index);
		assertNotNull(page);
		return page;
	}

	/** Opens the community screen anew, as the menu does. */
	private Fragment reopenTab(int index) {
		activity.onUsersSelected(null);
		idle();
		return openTab(index);
	}

	private UsersContentViewerFragment openViewer() {
		// Always opens the first cell of tab 1, the popular gallery.
		UsersContentGalleryFragment popular = (UsersContentGalleryFragment) openTab(1);
		GridView grid = popular.gridView;
		grid.performItemClick(null, 0, 0);
		idle();
		UsersContentViewerFragment viewer = (UsersContentViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("usersContentViewer");
		assertNotNull(viewer);
		return viewer;
	}

	/**
	 * Depth-first search that returns the first ListView, checking the view itself first; a view
	 * that is not a ViewGroup skips the loop, and null means none was found.
	 */
	private static ListView findListView(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = findListView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the sign-in stand-in the app started and hands its answer back. */
	private void answerSignIn() {
		// Fails if the app started no activity for result since the last one was taken.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("no sign-in started", request);
		// Only create() runs, so the result handed back is whatever SignInActivity set in
		// onCreate.
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).create().get();
		shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		idle();
	}

	private File savedPhoto(String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg());
		}
		return file;
	}

	private static byte[] jpeg() {
		// A 64 x 48 red picture as JPEG at quality 90, used for every saved and posted photo.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Another user's upload, straight to the server. */
	private void postPhoto(String author, String name) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(app.getUsersContentServerUrl() + "/addPhoto.py?author=" + author
				+ "&name=" + name + "&categoryId=0&accepted=1&h=" + sign(author + name)).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.getOutputStream().write(jpeg());
		assertEquals("ok", read(connection));
	}

	private void get(String script) throws Exception {
		// A GET on a server script, such as a like; any answer other than "ok" fails the test.
		assertEquals("ok", read((HttpURLConnection) new URL(app.getUsersContentServerUrl() + "/" + script).openConnection()));
	}

	private static String read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String sign(String payload) {
		// Computes the h parameter: the MD5 of the payload placed between two fixed salt words.
		return HashHelper.calculateMD5("SALT_PREFIX" + payload + "SALT_SUFFIX");
	}

	private static void idle() {
		// Runs only the main-looper tasks that are due now; delayed ones need idleFor or a
		// runUntil wait.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
