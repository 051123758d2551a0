package com.mobile.bizo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds intents that let the user pick an image from a gallery or take one with the camera;
 * results come back through onActivityResult.
 */
public class ImagePicker {

	/**
	 * Create a chooser intent to select the source to get image from.<br/>
	 * The source can be camera's (ACTION_IMAGE_CAPTURE) or gallery's (ACTION_GET_CONTENT).<br/>
	 * 
	 * All possible sources are added to the intent chooser.<br/>
	 * Result should be handled onActivityResult.
	 * 
	 * @param titleResourceId
	 *            resource id of the title to use for the chooser UI
	 */
	public static Intent getPickImageChooserIntent(Context context, int titleResourceId) {
		return getPickImageChooserIntent(context, context.getString(titleResourceId));
	}
	
	/**
	 * Create multiple intents to select the images.
	 */
	public static Intent[] getPickImageIntents(Context context) {
		// LinkedHashSet keeps insertion order, so gallery intents come first and camera intents
		// come last.
		Set<Intent> allIntents = new LinkedHashSet<Intent>();
		
		// Gallery / file picker intent
		Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
		getContentIntent.setType("image/*");

		// Camera intent writing the full-size image into the temp file
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra("return-data", true);
		// The camera writes its output to the shared temp file, which getImageUriFromResult later
		// reads.
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(context)));
		
		addIntentsToSet(context, allIntents, getContentIntent);
		addIntentsToSet(context, allIntents, captureIntent);
		
		return allIntents.toArray(new Intent[0]);
	}

    public static Intent[] getPickImageIntents(Context context, String authority) {
        Set<Intent> allIntents = new LinkedHashSet<Intent>();

        // Gallery / file picker intent
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        // Camera intent writing the full-size image into the temp file
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("return-data", true);
        // Same as the overload above, except the output URI comes through FileProvider with the
        // given authority rather than a raw file URI.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, authority, getTempFile(context)));

        addIntentsToSet(context, allIntents, getContentIntent);
        addIntentsToSet(context, allIntents, captureIntent);

        return allIntents.toArray(new Intent[0]);
    }
	
	/**
	 * Gets file where the image is going to be temporarily stored.
	 */
	private static File getTempFile(Context context) {
		File cacheDir = context.getExternalCacheDir();
        // External cache can be unavailable, for example when storage is unmounted, so internal
        // cache is used instead.
        if (cacheDir == null)
        	cacheDir = context.getCacheDir();
		// Every call returns the same fixed file name, so each new capture overwrites the previous
		// one.
		File imageFile = new File(cacheDir, "imagePickerTemp");
		imageFile.getParentFile().mkdirs();
		
		return imageFile;
	}
	
	/**
	 * Extracts image uri from result data.
	 */
	public static Uri getImageUriFromResult(Context context, int resultCode, Intent data) {
		Uri imageUri = null;
		File tempFile = getTempFile(context);
		if (resultCode == Activity.RESULT_OK) {
			// Camera apps often return no data or no URI, and some echo the temp path back; any of
			// these means the image is in the temp file.
			boolean isCamera = data == null || data.getData() == null || data.getData().toString().contains(tempFile.toString());
			
			if (isCamera) {     /** CAMERA **/
				imageUri = Uri.fromFile(tempFile);
			} else {            /** ALL OTHER OPTIONS **/
				imageUri = data.getData();
			}
		}
		
		return imageUri;
	}
	
	/**
	 * Create a chooser intent to select the source to get image from.<br/>
	 * The source can be camera's (ACTION_IMAGE_CAPTURE) or gallery's (ACTION_GET_CONTENT).<br/>
	 * 
	 * All possible sources are added to the intent chooser.<br/>
	 * Result should be handled onActivityResult.
	 * 
	 * @param title
	 *            the title to use for the chooser UI
	 */
	public static Intent getPickImageChooserIntent(Context context, String title) {
		Intent[] allIntents = getPickImageIntents(context);
		
		Intent mainIntent = null;
		if (allIntents.length > 0) {
			// The last intent becomes the chooser target; when camera apps exist this is a camera
			// intent, and all the rest go into EXTRA_INITIAL_INTENTS.
			mainIntent = allIntents[allIntents.length - 1];

			// Create a chooser from the last intent
			Intent chooserIntent = Intent.createChooser(mainIntent, title);

			// Add all other intents
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					Arrays.copyOfRange(allIntents, 0, allIntents.length - 1));
			
			mainIntent = chooserIntent;
		}

		// Null when no installed activity can handle either intent.
		return mainIntent;
	}
	
	private static void addIntentsToSet(Context context, Set<Intent> allIntents, Intent mainIntent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> listGallery = packageManager.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo res : listGallery) {
			// One copy per resolving app, pinned to that package, so the chooser lists every app
			// separately.
			Intent intent = new Intent(mainIntent);
			intent.setPackage(res.activityInfo.packageName);

			allIntents.add(intent);
		}
	}
}
