/*
 * Hosts each screen as a fragment in the content container and answers every fragment callback, so
 * screens reach each other only through this activity. The main path runs from the menu to the
 * photo source dialog, then a picker intent, then onActivityResult, then loadPhoto, then the
 * editor. The tattoo chooser, the create-your-own-tattoo flow and users content branch off that
 * path. onActivityResult dispatches on three request codes and passes any other code to the
 * superclass. This activity holds the state that screens share: processedBitmap for the editor,
 * static createTattooImages for the create screen, the pending accountCallback, and the lock and
 * new label bitmaps and size rules, which are built lazily.
 */
package com.mobile.bizo.tattoolibrary;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.mobile.bizo.adbutton.AppAdButtonItem;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ImagePicker;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.signin.SignInActivity;
import com.mobile.bizo.tattoolibrary.social.PhotoUploader;
import com.mobile.bizo.tattoolibrary.social.UsersContentAuthor;
import com.mobile.bizo.tattoolibrary.social.UsersContentGalleryFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentHelper;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentRankingProfileFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentTabsFragment;
import com.mobile.bizo.tattoolibrary.social.UsersContentViewerFragment;
import com.squareup.picasso.Picasso;

/**
 * The app's only activity. It shows the menu first and hosts every screen as a fragment; the
 * fragments reach their host through the listener interfaces it implements.
 */
public class MainActivity extends AppLibraryActivity implements MenuFragment.MenuActionListener,
		PhotoSourceDialog.PhotoSourceListener, UsersContentRankingFragment.OnRankingActionListener,
		UsersContentRankingProfileFragment.PhotoSelectionListener, UsersContentGalleryFragment.UsersContentGalleryActionCallback,
		UsersContentViewerFragment.UsersContentViewerActionListener,
		TattooChooserDialogFragment.OnTattooChooserActionListener, CreateTattooFragment.CreateTattooActionListener,
		SettingsFragment.OnSettingsChosenCallback, ProDialog.ProDialogCallback,
		GalleryFragment.OnGalleryCallback, ResultPhotoFragment.ResultPhotoActionListener, ShareDialogFragment.ShareCallback {

	/** Result of an account choice or sign-in. */
	public static abstract class AccountCallback {
		/**
		 * Receives the account name read from the sign-in result; onFailure and onCancel do
		 * nothing by default, so callers override only what they need.
		 */
		public abstract void onSuccess(String account);

		public void onFailure() {
		}

		public void onCancel() {
		}
	}

	protected static final String PHOTO_SOURCE_DIALOG_TAG = "photoSourceDialog";
	/**
	 * Request codes that onActivityResult dispatches on; any other code goes to the superclass.
	 */
	protected static final int CHOOSE_ACCOUNT_REQUEST_CODE = 131;
	protected static final int CREATE_TATTOO_REQUEST_CODE = 141;
	protected static final int PICK_PHOTO_REQUEST_CODE = 151;
	/**
	 * Appended to the package name to form the string ImagePicker receives when it builds the pick
	 * intents.
	 */
	protected static final String SHARE_PROVIDER_SUFFIX = ".shareprovider";
	protected static final String RESULT_PHOTO_TAG = "resultPhoto";
	protected static final String TATTOO_CHOOSER_TAG = "tattooChooser";
	protected static final String CREATE_TATTOO_TAG = "createTattoo";
	/**
	 * Number of days a new tattoo keeps its label; see isTattooNew.
	 */
	protected static final float NEW_TATTOO_DAYS = 14f;
	protected static final int LOGGER_MAX_ENTRIES = 100;

	/**
	 * Static, so they are shared by every instance of the activity and can be reached through the
	 * static getters without an activity reference.
	 */
	protected static BitmapPool bitmapPool;
	protected static BitmapPool thumbnailPool;
	protected static Object thumbnailCache;
	protected static Bitmap reloadBitmap;
	protected static Bitmap reusableBitmap;

	protected LoggerSP logger;
	protected FontSelector fontSelector;
	protected BitmapLoader imageCache;
	/**
	 * The photo the editor works on; loadPhoto replaces it and recycles the previous one.
	 */
	protected Bitmap processedBitmap;
	protected Bitmap outputBitmap;
	protected PhotoUploader photoUploader;
	protected Picasso picasso;
	protected Bitmap lockBitmap;
	protected Bitmap newLabelBitmap;
	protected GridPictureImageView.SizeObtainer lockSizeObtainer;
	protected GridPictureImageView.SizeObtainer newLabelSizeObtainer;
	/**
	 * Holds the callback from chooseUserAccount until the CHOOSE_ACCOUNT result arrives; it is
	 * cleared as that result is handled.
	 */
	protected AccountCallback accountCallback;
	protected boolean busy;
	/**
	 * Created on the first loadPhoto call and reused, so later photos queue on the same
	 * TaskManager.
	 */
	protected TaskManager photoLoader;

	// Shared bitmap pools and buffers
	public static BitmapPool getBitmapPool() {
		return bitmapPool;
	}

	public static Bitmap getReloadBitmap() {
		return reloadBitmap;
	}

	public static BitmapPool getThumbnailPool() {
		return thumbnailPool;
	}

	public static Object getThumbnailCache() {
		return thumbnailCache;
	}

	public static Bitmap getReusableBitmap() {
		return reusableBitmap;
	}

	/**
	 * Joins category, action and label with underscores into a single event name; for example
	 * "menu", "click", "start" gives "menu_click_start".
	 */
	public static void sendAnalyticsEvent(Context context, String category, String action, String label, long value) {
		((AppLibraryApp) context.getApplicationContext()).sendEvent(category + "_" + action + "_" + label);
	}

	public static void logEvent(Context context, String event, long value) {
		((AppLibraryApp) context.getApplicationContext()).sendEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = new LoggerSP(this, "MainActivityLogger", LOGGER_MAX_ENTRIES);
		getTattooApp().onAppUsed();
		initBilling();

		// The settings screen is a framework fragment over the same container: the screen under
		// it is hidden while it is on its back stack.
		getFragmentManager().addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Runs on every framework back stack change and toggles whichever support fragment
				// is in the container at that moment; a fragment that has no view yet is left
				// alone.
				Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content);
				if (current != null && current.getView() != null) {
					current.getView().setVisibility(getFragmentManager().getBackStackEntryCount() > 0 ? android.view.View.GONE : android.view.View.VISIBLE);
				}
			}
		});

		// Only on a fresh start: after a recreate the fragment manager restores the screens, so
		// the menu, downloads, scheduling and dialogs below are not repeated.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MenuFragment()).commit();
			// House ads, more apps and the like button's app ads come from config downloads.
			downloadAdsAsync(getApplication(), null);
			MoreAppsActivity.downloadMoreAppsAsync(getApplication(), null);
			getTattooApp().getAppAdButtonContentHelper().requestDownload(this);
			// Extra tattoos, promotions and the rate reminder run in the background.
			if (SettingsFragment.isDownloadEnabled(this) && SettingsFragment.isExtraTattoosEnabled(this)) {
				// Extra tattoos are fetched only when the settings allow both downloads in general
				// and extra tattoos.
				new ExtraTattoosContentHelper().requestDownload(this);
			}
			if (getTattooApp().isPromotionEnabled()) {
				getTattooApp().getPromotionContentHelper().requestDownload(this);
				// The weekly promotion is scheduled only when it is due, and only while promotions
				// are enabled at all.
				if (FeatureFlags.isPromotionDue(this)) {
					FeatureFlags.scheduleWeeklyPromotion(this);
				}
			}
			// Opened from the rate notification, this shows the rate dialog at once; null is
			// passed because onRateSelected does not use the menu fragment.
			if (getIntent().getBooleanExtra(RateNotificationClickReceiver.EXTRA_SHOW_RATE, false)) {
				onRateSelected(null);
			}
			RateNotificationManager.recordFirstRunIfNeeded(this);
			if (RateNotificationManager.shouldShowRate(this)) {
				RateNotificationManager.scheduleNotification(this);
			}
			// The age dialog waits while the GDPR dialog is shown; onGDPRAccepted shows it after
			// acceptance.
			if (!showGDPRDialogIfNecessary()) {
				showUserAgeDialogIfNecessary();
			}
		}
	}

	@Override
	protected void onGDPRAccepted() {
		super.onGDPRAccepted();
		// Ads are reconfigured with the new consent before the age dialog appears.
		getTattooApp().getAdManager().reconfigure(this);
		showUserAgeDialogIfNecessary();
	}

	protected void showFragment(Fragment fragment, String tag) {
		// Every screen is pushed under its own tag, so back returns to the previous screen and
		// popBackStack(tag, INCLUSIVE) can remove it by name.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, tag).addToBackStack(tag).commit();
	}

	// MenuFragment.MenuActionListener
	@Override
	public void onStartSelected(MenuFragment menuFragment) {
		new PhotoSourceDialog().show(getSupportFragmentManager(), PHOTO_SOURCE_DIALOG_TAG);
	}

	@Override
	public void onGallerySelected(MenuFragment menuFragment) {
		showFragment(new GalleryFragment(), "gallery");
	}

	@Override
	public void onUsersSelected(MenuFragment menuFragment) {
		showFragment(new UsersContentTabsFragment(), "usersContent");
	}

	@Override
	public void onLikeSelected(MenuFragment menuFragment) {
		AppAdButtonItem adButtonData = menuFragment.getAppAdButtonData();
		// There is no ad button data until it has been downloaded; until then the click is
		// ignored.
		if (adButtonData != null) {
			NetHelper.showPage(this, adButtonData.getLink());
		}
	}

	@Override
	public void onRateSelected(MenuFragment menuFragment) {
		// Low ratings go to the feedback box, whose text is sent to the feedback server.
		showRateAndFeedbackDialog(false, createFeedbackDatabaseCallback(getPackageName(), null));
	}

	@Override
	public void onMoreAppsSelected(MenuFragment menuFragment) {
		startActivity(new Intent(this, MoreAppsActivity.class).putExtra(MoreAppsActivity.MORE_APPS_TITLE_KEY, getString(R.string.menu_more)));
	}

	@Override
	public void onSettingsSelected(MenuFragment menuFragment) {
		// Settings goes through the framework fragment manager, not the support one, so it sits on
		// a separate back stack; the listener in onCreate hides the support screen underneath it.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).addToBackStack("settings").commit();
	}

	@Override
	public void onHelpSelected(MenuFragment menuFragment) {
		showProDialog();
	}

	// PhotoSourceDialog.PhotoSourceListener
	@Override
	public void onCameraChosen(PhotoSourceDialog photoSourceDialog) {
		photoSourceDialog.dismiss();
		startPhotoPicker(MediaStore.ACTION_IMAGE_CAPTURE);
	}

	@Override
	public void onGalleryChosen(PhotoSourceDialog photoSourceDialog) {
		photoSourceDialog.dismiss();
		startPhotoPicker(Intent.ACTION_GET_CONTENT);
	}

	/** Lets the user pick an app of the chosen source (camera or gallery) from ImagePicker's intents. */
	protected void startPhotoPicker(String action) {
		List<Intent> intents = new ArrayList<Intent>();
		// Keeps only the ImagePicker intents whose action matches the chosen source: camera
		// capture or get content.
		for (Intent intent : ImagePicker.getPickImageIntents(this, getPackageName() + SHARE_PROVIDER_SUFFIX)) {
			if (action.equals(intent.getAction())) {
				intents.add(intent);
			}
		}
		// If no installed app handles the source, a toast is shown and nothing starts.
		if (intents.isEmpty()) {
			Toast.makeText(this, R.string.photo_source_app_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		// The last matching intent becomes the chooser's main intent and the rest go into
		// EXTRA_INITIAL_INTENTS, so each is offered once; for example, three camera intents give
		// one main intent and two initial ones.
		Intent chooser = Intent.createChooser(intents.remove(intents.size() - 1), null);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[0]));
		// The picked photo comes back in onActivityResult under PICK_PHOTO_REQUEST_CODE.
		startActivityForResult(chooser, PICK_PHOTO_REQUEST_CODE);
	}

	/**
	 * Loads the picked photo; it becomes the processed bitmap that the editor opens on. A photo
	 * that cannot be loaded shows the task's message and leaves the current screen as it is.
	 */
	protected void loadPhoto(Uri photoUri) {
		if (photoLoader == null) {
			photoLoader = new TaskManager(this, new ImageLoaderCallback() {
				@Override
				public void onTaskFinished(LoadedImage task, TaskResult result, Object item) {
					// A null or failed result shows the task's message, or the generic loading
					// error when there is none, and leaves processedBitmap and the screen
					// unchanged.
					if (result == null || !result.isSuccess()) {
						Toast.makeText(MainActivity.this, result != null && result.getMessage() != null ? result.getMessage() : getString(R.string.loading_error), Toast.LENGTH_LONG).show();
						return;
					}
					// The old bitmap is recycled only after the new one is stored, and only when
					// it is a different object, so a task that returns the same bitmap does not
					// destroy it.
					Bitmap oldBitmap = processedBitmap;
					processedBitmap = ((LoadImageTask.LoadedImage) result.getPayload()).bitmap;
					if (oldBitmap != null && oldBitmap != processedBitmap) {
						oldBitmap.recycle();
					}
					showEffectEditor();
				}

				@Override
				public void onProgress(String message) {
				}
			});
		}
		// The URI is passed both to the task and as the item handed back with the result.
		photoLoader.enqueue(new LoadImageTask(photoUri, this, false), photoUri);
	}

	// Fonts and text styles
	public FontSelector getFontSelector() {
		return fontSelector;
	}

	public boolean applyFont(TextView view) {
		// Returns false when there is no selector or no view; otherwise returns whatever the
		// selector reports.
		return fontSelector != null && view != null && fontSelector.apply(view);
	}

	public void applyFontToAll(TextView... views) {
		for (TextView view : views) {
			applyFont(view);
		}
	}

	public void applyTextStyle(TextView view) {
		if (view != null) {
			// The text style is a black shadow with radius 2 and offset 1,1; hasTextStyle detects
			// any shadow with a positive radius, and clearTextStyles sets the radius to 0.
			view.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		}
	}

	public void applyTextStyleToAll(TextView... views) {
		for (TextView view : views) {
			applyTextStyle(view);
		}
	}

	public boolean hasTextStyle(TextView view) {
		return view != null && view.getShadowRadius() > 0;
	}

	public void clearTextStyles(TextView... views) {
		for (TextView view : views) {
			if (view != null) {
				view.setShadowLayer(0, 0, 0, 0);
			}
		}
	}

	public LoggerSP getLogger() {
		return logger;
	}

	public TattooLibraryApp getTattooApp() {
		return (TattooLibraryApp) getApplication();
	}

	// Pro version and ads
	public boolean isPremiumUnlocked() {
		return Consts.isProVersion(this);
	}

	public boolean isFeatureEnabled() {
		// True only for users without pro when the app has ads enabled.
		return !isPremiumUnlocked() && getTattooApp().areAdsEnabled();
	}

	public boolean isBusy() {
		return busy;
	}

	/** The pro version is this subscription: ProDialog offers it, billing sells it. */
	protected static final String PRO_SUBSCRIPTION_SKU = "pro_subscription";

	@Override
	protected List<String> getBillingSubsSkus() {
		// A mutable list that holds the single pro subscription SKU.
		return new java.util.ArrayList<String>(java.util.Arrays.asList(PRO_SUBSCRIPTION_SKU));
	}

	/** Opened by the menu's help/pro info, the chooser's buy-all and the settings' version entry. */
	public void showProDialog() {
		String[] infos = new String[] { getString(R.string.pro_window_info0), getString(R.string.pro_window_info1), getString(R.string.pro_window_info2) };
		new ProDialog(infos, true, UsageManager.getSubscriptionPrice(this), false).show(getSupportFragmentManager(), "proDialog");
	}

	// ProDialog.ProDialogCallback
	@Override
	public void onClosed(ProDialog dialog) {
	}

	@Override
	public void onBuyClicked(ProDialog dialog) {
		// The purchase result is handled in onItemBought.
		purchaseSubscription(PRO_SUBSCRIPTION_SKU);
	}

	@Override
	public void onManageClicked(ProDialog dialog) {
		// Opens the store's subscription management page with this SKU and the app's package as
		// query parameters.
		NetHelper.showPage(this, "https://play.google.com/store/account/subscriptions?sku=" + PRO_SUBSCRIPTION_SKU + "&package=" + getPackageName());
	}

	@Override
	public void onRestoreClicked(ProDialog dialog) {
		restorePurchases(null);
	}

	/** The only road to the pro version and the unlocks: a verified purchase (BillingLibV5Activity.handlePurchase). */
	@Override
	protected void onItemBought(String itemId, boolean restored) {
		// The pro SKU turns on pro and marks the subscription full version and the free trial as
		// used; any other item id is stored as one unlocked tattoo id, which isTattooUnlocked then
		// checks.
		if (PRO_SUBSCRIPTION_SKU.equals(itemId)) {
			Consts.setProVersion(this, true);
			UsageManager.setFullVersionFromSubscription(this, true);
			UsageManager.setSubscriptionFreeTrialUsed(this, true);
		} else {
			UsageManager.addUnlockedTattoo(this, itemId);
		}
	}

	// SettingsFragment.OnSettingsChosenCallback
	@Override
	public void onProVersionClicked(SettingsFragment fragment) {
		showProDialog();
	}

	@Override
	public void onPolicyClicked(SettingsFragment fragment) {
		NetHelper.showPage(this, getTattooApp().getPrivacyPolicyUrl());
	}

	@Override
	public void onGdprChanged(SettingsFragment fragment, boolean gdprEnabled) {
		// Stores the new consent, then reconfigures ads so it takes effect at once.
		setPersonalizedAdsAccepted(this, gdprEnabled);
		getTattooApp().getAdManager().reconfigure(this);
	}

	@Override
	public void onPhotosClicked(SettingsFragment fragment) {
		// Settings is popped from the framework back stack first; otherwise the back stack
		// listener would keep the gallery's view hidden under it.
		getFragmentManager().popBackStack();
		onGallerySelected(null);
	}

	// Photos
	public BitmapLoader getImageCache() {
		return imageCache;
	}

	public void setImageCache(BitmapLoader imageCache) {
		this.imageCache = imageCache;
	}

	public Bitmap getProcessedBitmap() {
		return processedBitmap;
	}

	public Bitmap getOutputBitmap() {
		return outputBitmap;
	}

	// GalleryFragment.OnGalleryCallback
	@Override
	public void onGalleryItemClick(GalleryFragment gallery, List<AdAppCatalog.AdAppItem> items, int position) {
		Uri[] photosUris = new Uri[items.size()];
		// Only each item's uri is passed on, in the same order, so position still points at the
		// clicked photo.
		for (int i = 0; i < photosUris.length; i++) {
			photosUris[i] = items.get(i).uri;
		}
		showResultPhoto(photosUris, position);
	}

	protected void showResultPhoto(Uri[] photosUris, int photoIndex) {
		Bundle args = new Bundle();
		args.putParcelableArray(ResultPhotoFragment.ARG_PHOTOS_URIS, photosUris);
		args.putInt(ResultPhotoFragment.ARG_PHOTO_INDEX, photoIndex);
		// Gallery photos show both the delete and the share action.
		args.putBoolean(ResultPhotoFragment.ARG_HIDE_DELETE, false);
		args.putBoolean(ResultPhotoFragment.ARG_HIDE_SHARE, false);
		ResultPhotoFragment fragment = new ResultPhotoFragment();
		fragment.setArguments(args);
		showFragment(fragment, RESULT_PHOTO_TAG);
	}

	// ResultPhotoFragment.ResultPhotoActionListener
	/** Asks first; then deletes the photo and shows the next one, or goes back when none is left. */
	@Override
	public void onDeleteClicked(final ResultPhotoFragment fragment, final Uri photoUri) {
		new AlertDialog.Builder(this).setMessage(R.string.photo_delete_question)
				.setPositiveButton(R.string.photo_delete_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePhoto(photoUri);
						Bundle args = fragment.getArguments();
						List<Uri> uris = new ArrayList<Uri>();
						// Rebuilds the URI list from the fragment's own arguments, leaving out the
						// deleted photo.
						for (Parcelable uri : args.getParcelableArray(ResultPhotoFragment.ARG_PHOTOS_URIS)) {
							if (!photoUri.equals(uri)) {
								uris.add((Uri) uri);
							}
						}
						// Pops the current viewer at once, so the new viewer replaces it instead
						// of stacking on top.
						getSupportFragmentManager().popBackStackImmediate();
						if (!uris.isEmpty()) {
							// The same index now points at the photo that followed the deleted
							// one, and the modulo wraps to the start after the last one; for
							// example, deleting index 2 of 3 leaves 2 URIs and 2 % 2 = 0. When no
							// URIs are left, the screen below is shown.
							showResultPhoto(uris.toArray(new Uri[0]), args.getInt(ResultPhotoFragment.ARG_PHOTO_INDEX) % uris.size());
						}
					}
				}).setNegativeButton(R.string.photo_delete_no, null).show();
	}

	protected boolean deletePhoto(Uri photoUri) {
		// file: URIs are deleted on disk; other URIs go to the content resolver.
		if (ContentResolver.SCHEME_FILE.equals(photoUri.getScheme())) {
			return new File(photoUri.getPath()).delete();
		}
		try {
			// Success means at least one row was deleted; any exception is logged and gives false.
			return getContentResolver().delete(photoUri, null, null) > 0;
		} catch (Exception e) {
			android.util.Log.e("MainActivity", "Cannot delete " + photoUri, e);
			return false;
		}
	}

	@Override
	public void onShareClicked(ResultPhotoFragment fragment, Uri photoUri) {
		ShareDialogFragment share = new ShareDialogFragment();
		share.setPhoto(photoUri, fragment.getBitmap(), false);
		share.show(getSupportFragmentManager(), "share");
	}

	@Override
	public void onPhotoLoadFailed(ResultPhotoFragment fragment, Uri photoUri) {
		Toast.makeText(this, R.string.gallery_missing_photo, Toast.LENGTH_SHORT).show();
	}

	// ShareDialogFragment.ShareCallback: its menu button goes back to the main menu
	@Override
	public void onShareRequested(ShareDialogFragment fragment) {
		// A null name with INCLUSIVE clears the whole support back stack, leaving the menu, which
		// was added without a back stack entry.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// Tattoo catalogue
	public PicturesManager getPicturesManager() {
		return getTattooApp().getTattooManager();
	}

	public Bitmap getLockBitmap() {
		// Decoded on first use and then cached for the life of the activity; getNewLabelBitmap
		// works the same way.
		if (lockBitmap == null) {
			lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tattoo_chooser_lock);
		}
		return lockBitmap;
	}

	public Bitmap getNewLabelBitmap() {
		if (newLabelBitmap == null) {
			newLabelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tattoo_chooser_new);
		}
		return newLabelBitmap;
	}

	/** The lock covers the middle half of the thumbnail. */
	public GridPictureImageView.SizeObtainer getLockSizeObtainer() {
		if (lockSizeObtainer == null) {
			lockSizeObtainer = new GridPictureImageView.SizeObtainer() {
				@Override
				public RectF getSize(RectF imageRect, int canvasWidth, int canvasHeight) {
					// Uses half of the image's shorter side; for example, a 200x100 image gives a
					// 50x50 square centred on the image.
					float size = Math.min(imageRect.width(), imageRect.height()) / 2;
					return new RectF(imageRect.centerX() - size / 2, imageRect.centerY() - size / 2, imageRect.centerX() + size / 2, imageRect.centerY() + size / 2);
				}
			};
		}
		return lockSizeObtainer;
	}

	/** The new label sits in the top left corner of the cell. */
	public GridPictureImageView.SizeObtainer getNewLabelSizeObtainer() {
		if (newLabelSizeObtainer == null) {
			newLabelSizeObtainer = new GridPictureImageView.SizeObtainer() {
				@Override
				public RectF getSize(RectF imageRect, int canvasWidth, int canvasHeight) {
					// Sized by the canvas, not the image; for example, a 300px wide canvas gives a
					// 100x50 label at the top left.
					float width = canvasWidth / 3f;
					return new RectF(0, 0, width, width / 2);
				}
			};
		}
		return newLabelSizeObtainer;
	}

	/** A tattoo shipped as new keeps its label for NEW_TATTOO_DAYS after it was installed. */
	public boolean isTattooNew(Tattoo tattoo) {
		// Both conditions must hold; for example, 13.5 days since install still counts as new,
		// while 14 does not.
		return tattoo.isNew() && UsageManager.getDaysSinceTattooInstall(this, tattoo.getId()) < NEW_TATTOO_DAYS;
	}

	/** Free tattoos outside a locked category, single unlocked ones, or all of them with premium. */
	public boolean isTattooUnlocked(Tattoo tattoo, TattooCategory category) {
		// A free tattoo in a locked category still needs pro or its own unlock; a null category
		// counts as not locked.
		return isPremiumUnlocked() || (tattoo.isFree() && (category == null || !category.isLocked()))
				|| UsageManager.isTattooUnlocked(this, tattoo.getId());
	}

	/** Opens the editor on processedBitmap: the advanced one when it is chosen in the settings. */
	public void showEffectEditor() {
		// The settings choice is read on every call, so a change applies the next time the editor
		// opens.
		showFragment(SettingsFragment.isAdvancedMethod(this) ? new EffectFragment() : new SimpleEffectFragment(), "effect");
	}

	/** Opens the tattoo chooser (the editor's add tattoo), at the given category if not null. */
	public void showTattooChooser(String defaultCategoryName) {
		Bundle args = new Bundle();
		// May be null.
		args.putString(TattooChooserDialogFragment.DEFAULT_CATEGORY_KEY, defaultCategoryName);
		TattooChooserDialogFragment chooser = new TattooChooserDialogFragment();
		chooser.setArguments(args);
		chooser.show(getSupportFragmentManager(), TATTOO_CHOOSER_TAG);
	}

	// TattooChooserDialogFragment.OnTattooChooserActionListener
	/**
	 * The create entry starts "create your own tattoo"; a locked tattoo leads to the pro flow; an
	 * unlocked one goes to the editor (the fragment on screen, when it listens for tattoos).
	 */
	@Override
	public void onTattooChosen(TattooChooserDialogFragment dialog, Tattoo tattoo, TattooCategory category) {
		// The create entry is recognised by its name being equal to CUSTOM_TYPE; the picked image
		// comes back under CREATE_TATTOO_REQUEST_CODE.
		if (PicturesManager.CUSTOM_TYPE.equals(tattoo.getName())) {
			dialog.dismiss();
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CREATE_TATTOO_REQUEST_CODE);
			return;
		}
		// A locked tattoo leaves the chooser open and shows the pro dialog instead.
		if (!isTattooUnlocked(tattoo, category)) {
			onBuyAllClicked(dialog);
			return;
		}
		dialog.dismiss();
		// The tattoo is forwarded only when the screen in the container implements the listener;
		// otherwise the chooser is just dismissed.
		Fragment editor = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (editor instanceof TattooChooserDialogFragment.OnTattooChooserActionListener) {
			((TattooChooserDialogFragment.OnTattooChooserActionListener) editor).onTattooChosen(dialog, tattoo, category);
		}
	}

	@Override
	public void onBuyAllClicked(TattooChooserDialogFragment dialog) {
		showProDialog();
	}

	// Create your own tattoo
	/** The picked image and its mask, kept here so that a recreated create screen gets them too. */
	protected static CreateTattooLoadTask.TattooLoadResult createTattooImages;

	/** Loads the picked image with a blank mask and opens CreateTattooFragment on it. */
	public void loadCreateTattooImage(Uri uri) {
		CreateTattooLoadTask task = new CreateTattooLoadTask(this, uri);
		task.setListener(new ImageLoaderCallback() {
			@Override
			public void onTaskFinished(LoadedImage task, TaskResult taskResult, Object item) {
				if (taskResult == null || !taskResult.isSuccess()) {
					Toast.makeText(MainActivity.this, R.string.loading_error, Toast.LENGTH_SHORT).show();
					return;
				}
				// Stored before the fragment is shown, because onAttachFragment reads it when the
				// new fragment attaches.
				createTattooImages = (CreateTattooLoadTask.TattooLoadResult) taskResult.getPayload();
				showFragment(new CreateTattooFragment(), CREATE_TATTOO_TAG);
			}

			@Override
			public void onProgress(String message) {
			}
		});
		task.start();
	}

	/**
	 * Hands the images to the create screen, the one opened on them and the one a recreate builds;
	 * the screens do not own them, so the screen a recreate ends leaves them whole.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Runs for every attached fragment; only a CreateTattooFragment receives the images, and
		// only after a load has stored them.
		if (fragment instanceof CreateTattooFragment && createTattooImages != null) {
			((CreateTattooFragment) fragment).setImages(createTattooImages.decodedBitmap, createTattooImages.argbBitmap, false);
		}
	}

	// CreateTattooFragment.CreateTattooActionListener
	@Override
	public void onError(CreateTattooFragment fragment, Exception e) {
		// Reports the exception, tells the user, then leaves the create screen.
		getTattooApp().reportException(e, null);
		Toast.makeText(this, R.string.loading_error, Toast.LENGTH_SHORT).show();
		getSupportFragmentManager().popBackStack();
	}

	/** Saves the masked area as a custom tattoo, then shows it in the chooser's custom category. */
	@Override
	public void onConfirm(CreateTattooFragment fragment, Bitmap image, Bitmap mask, RectF area) {
		CreateTattooSaveTask task = new CreateTattooSaveTask(this, new CreateTattooSaveTask.SaveParams(image, mask, area));
		task.setListener(new ImageLoaderCallback() {
			@Override
			public void onTaskFinished(LoadedImage task, TaskResult taskResult, Object item) {
				if (taskResult == null || !taskResult.isSuccess()) {
					Toast.makeText(MainActivity.this, taskResult != null ? taskResult.getMessage() : null, Toast.LENGTH_SHORT).show();
					return;
				}
				// The saved file is registered before the chooser reopens, so the custom category
				// already contains it.
				getPicturesManager().addCustomTattoo((File) taskResult.getPayload());
				// Removes the create screen together with anything pushed above it.
				getSupportFragmentManager().popBackStack(CREATE_TATTOO_TAG, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
				showTattooChooser(PicturesManager.CUSTOM_TYPE);
			}

			@Override
			public void onProgress(String message) {
			}
		});
		task.start();
	}

	// Users content
	public synchronized PhotoUploader getPhotoUploader() {
		// Created on first use; synchronized so that concurrent callers share one instance, and
		// getPicasso works the same way.
		if (photoUploader == null) {
			photoUploader = new PhotoUploader(this);
		}
		return photoUploader;
	}

	public synchronized Picasso getPicasso() {
		if (picasso == null) {
			picasso = new Picasso.Builder(this).build();
		}
		return picasso;
	}

	/** Starts the users content sync (uploads, likes, reports, deletions, then the download). */
	public void initUsersContent() {
		new UsersContentHelper().requestDownload(this);
	}

	public UsersContentPhoto getUsersContentPhoto(Integer photoId) {
		return getTattooApp().getUsersContentDatabase().getPhoto(photoId);
	}

	public void startPendingUploads() {
		// Makes the same request as initUsersContent.
		new UsersContentHelper().requestDownload(this);
	}

	public void showRanking() {
		showFragment(new UsersContentRankingFragment(), "ranking");
	}

	// Google sign-in can't run here: SignInActivity stands in for it.
	public Intent getSignInIntent(String localAuthor) {
		return SignInActivity.getSignInIntent(this, localAuthor);
	}

	public void chooseUserAccount(AccountCallback callback) {
		// Only one callback can be pending: a second call before the result replaces the first,
		// and the first is then never called.
		accountCallback = callback;
		startActivityForResult(SignInActivity.getSignInIntent(this, null), CHOOSE_ACCOUNT_REQUEST_CODE);
	}

	protected void showUsersContentViewer(List<Integer> photoIds, int selectedIdx, boolean hideAuthor) {
		// The Bundle needs an int array, so the ids are unboxed into one in list order.
		int[] ids = new int[photoIds.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = photoIds.get(i);
		}
		Bundle args = new Bundle();
		args.putIntArray(UsersContentViewerFragment.PHOTOS_IDS_KEY, ids);
		args.putInt(UsersContentViewerFragment.PHOTO_INDEX_KEY, selectedIdx);
		// The author is hidden when the viewer is opened from an author's profile and shown when
		// it is opened from the gallery.
		args.putBoolean(UsersContentViewerFragment.HIDE_AUTHOR_KEY, hideAuthor);
		UsersContentViewerFragment viewer = new UsersContentViewerFragment();
		viewer.setArguments(args);
		showFragment(viewer, "usersContentViewer");
	}

	// UsersContentGalleryFragment.UsersContentGalleryActionCallback
	@Override
	public void onPhotoSelected(UsersContentGalleryFragment caller, List<Integer> photoIds, int selectedIdx) {
		showUsersContentViewer(photoIds, selectedIdx, false);
	}

	// UsersContentRankingProfileFragment.PhotoSelectionListener
	@Override
	public void onPhotoSelected(UsersContentRankingProfileFragment caller, List<Integer> photoIds, int selectedIdx) {
		showUsersContentViewer(photoIds, selectedIdx, true);
	}

	// UsersContentRankingFragment.OnRankingActionListener
	@Override
	public void onRankingItemSelected(UsersContentRankingFragment fragment, UsersContentAuthor author) {
		showRankingProfile(author);
	}

	protected void showRankingProfile(UsersContentAuthor author) {
		Bundle args = new Bundle();
		// putSerializable requires UsersContentAuthor to be Serializable.
		args.putSerializable(UsersContentRankingProfileFragment.AUTHOR_KEY, author);
		UsersContentRankingProfileFragment profile = new UsersContentRankingProfileFragment();
		profile.setArguments(args);
		showFragment(profile, "usersContentProfile");
	}

	// UsersContentViewerFragment.UsersContentViewerActionListener
	/** "Use as tattoo": the photo goes to the editor like a picked photo. */
	@Override
	public void onTattooSelected(UsersContentViewerFragment fragment, Uri uri) {
		loadPhoto(uri);
	}

	@Override
	public void onAuthorClicked(UsersContentViewerFragment fragment, UsersContentAuthor author) {
		showRankingProfile(author);
	}

	@Override
	public void onPhotoLoaded(UsersContentViewerFragment fragment, Uri uri, boolean cancelled) {
		if (!cancelled) {
			Toast.makeText(this, R.string.users_content_viewer_load_error, Toast.LENGTH_SHORT).show();
		}
	}

	public void authenticate(AccountCallback callback) {
		// Same as chooseUserAccount.
		chooseUserAccount(callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_PHOTO_REQUEST_CODE) {
			// ImagePicker turns the result into a URI; a null URI is ignored and the screen stays
			// as it is.
			Uri photoUri = ImagePicker.getImageUriFromResult(this, resultCode, data);
			if (photoUri != null) {
				loadPhoto(photoUri);
			}
			return;
		}
		if (requestCode == CREATE_TATTOO_REQUEST_CODE) {
			// Only a successful result that carries a data URI starts the load.
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				loadCreateTattooImage(data.getData());
			}
			return;
		}
		if (requestCode == CHOOSE_ACCOUNT_REQUEST_CODE) {
			// The field is cleared before the callback runs, so a callback that starts a new
			// account choice can store its own.
			AccountCallback callback = accountCallback;
			accountCallback = null;
			if (callback != null) {
				String account = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
				// RESULT_OK without an account name counts as a failure; RESULT_CANCELED counts as
				// a cancel whatever the data.
				if (resultCode == Activity.RESULT_OK && account != null) {
					callback.onSuccess(account);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onFailure();
				}
			}
			return;
		}
		// Any other request code is left to AppLibraryActivity.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
