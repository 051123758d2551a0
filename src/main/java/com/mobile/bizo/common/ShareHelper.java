/*
 * Builds ACTION_SEND intents that share a media Uri with a text, an optional subject and a target
 * package, and returns an intent only when some activity can handle it. Each app-specific method
 * passes a preferred package and a fallback to the shared builder, which switches to the fallback
 * when the preferred package is not installed. getShareOptions collects the image intents that
 * resolve, pairing each with its drawable icon in a fixed order.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mobile.bizo.applibrary.R;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    /**
     * A private constructor keeps the class from being instantiated.
     */
    private ShareHelper() {
        // static methods only
    }

    public static final String MIME_IMAGE_TYPE = "image/png";
    public static final String MIME_VIDEO_TYPE = "video/*";

    public static final String PACKAGE_FACEBOOK_APP = "com.facebook.katana";
    public static final String PACKAGE_GOOGLE_GMAIL_APP = "com.google.android.gm";
    public static final String PACKAGE_GOOGLE_PLUS_APP = "com.google.android.apps.plus";
    public static final String PACKAGE_INSTAGRAM_APP = "com.instagram.android";
    public static final String PACKAGE_GOOGLE_TALK_APP = "com.google.android.talk";
    public static final String PACKAGE_YOUTUBE_APP = "com.google.android.youtube";

    public static final String PACKAGE_MAIL_APP = "com.android.mail";
    public static final String PACKAGE_MMS_APP = "com.android.mms";
    public static final String PACKAGE_BLUETOOTH_APP = "com.android.bluetooth";
    public static final String PACKAGE_TIKTOK_TRILL = "com.ss.android.ugc.trill";
    public static final String PACKAGE_TIKTOK_MUSICALLY = "com.zhiliaoapp.musically";

    /**
     * Pairs a share intent with the drawable resource id that goes with it.
     */
    public static class ShareOption {
        public final Intent intent;
        public final int resIconId;

        public ShareOption(Intent intent, int resIconId) {
            this.intent = intent;
            this.resIconId = resIconId;
        }
    }

    /**
     * Image form of the builder; it forwards with MIME_IMAGE_TYPE.
     */
    private static Intent getShareIntent(Context context, Uri photoUri, boolean noEmail, String eventName,
                                         String photoDescription, String appPackage, String alternativeAppPackage) {
        return getShareIntent(context, photoUri, noEmail, eventName, photoDescription, appPackage,
                alternativeAppPackage, MIME_IMAGE_TYPE);
    }

    /**
     * Options are added in the order of the calls below. Each one is skipped when its getShareTo
     * method returns null because nothing resolves, so the list can be empty.
     */
    public static List<ShareOption> getShareOptions(Context context, Uri photoUri, String eventName, String desc) {
        List<ShareOption> shareOptions = new ArrayList<>();

        addShareToListIfAvailable(shareOptions, getShareToInstagram(context, photoUri, eventName, desc),
                R.drawable.share_instagram_selector);
        addShareToListIfAvailable(shareOptions, getShareToFacebook(context, photoUri, eventName, desc),
                R.drawable.share_fb_selector);
        addShareToListIfAvailable(shareOptions, getShareToGooglePlus(context, photoUri, desc),
                R.drawable.share_gplus_selector);
        addShareToListIfAvailable(shareOptions, getShareToEmail(context, photoUri, eventName, desc),
                R.drawable.share_email_selector);
        addShareToListIfAvailable(shareOptions, getShareToMMS(context, photoUri, desc),
                R.drawable.share_mms_selector);

        return shareOptions;
    }

    public static ShareOption getOtherShareOption(Context context, Uri photoUri, String eventName, String desc) {
        Intent otherShare = getShareIntent(context, photoUri, true, eventName, desc, null, null);
        return new ShareOption(otherShare, R.drawable.share_other_selector);
    }

    /**
     * Returns whether an option was added; the callers shown here ignore that result.
     */
    private static boolean addShareToListIfAvailable(List<ShareOption> list, Intent shareIntent, int iconResId) {
        if (shareIntent != null) {
            list.add(new ShareOption(shareIntent, iconResId));
            return true;
        } else {
            return false;
        }
    }

    public static boolean canResolveActivity(Context context, Intent intent) {
        // resolveActivity yields null when no installed activity matches. That makes every builder
        // here return null instead of an intent that nothing can handle.
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    private static Intent getShareIntent(Context context, Uri photoUri, boolean noEmail, String eventName,
                                         String description, String appPackage, String alternativeAppPackage, String mimeType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        // With noEmail set, EXTRA_EMAIL is added holding an empty string. getShareToFacebook,
        // getShareToYoutube, getShareToTikTok and getShareToBluetooth leave it out.
        if (noEmail) {
            shareIntent.putExtra(Intent.EXTRA_EMAIL, "");
        }
        if (eventName != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, eventName);
        }
        // A null description becomes empty, so EXTRA_TEXT is present on every intent built here.
        if (description == null)
            description = "";
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);

        String targetPackage;
        try {
            // getPackageInfo throws NameNotFoundException when the preferred package is not
            // installed, and only then is the alternative used. For example, getShareToTikTok
            // falls back from PACKAGE_TIKTOK_TRILL to PACKAGE_TIKTOK_MUSICALLY.
            context.getPackageManager().getPackageInfo(appPackage, 0);
            targetPackage = appPackage;
        } catch (PackageManager.NameNotFoundException e) {
            targetPackage = alternativeAppPackage;
        }
        shareIntent.setPackage(targetPackage);
        // The fallback package is not checked for installation here; this resolve check alone
        // decides whether either target gives a usable intent.
        return canResolveActivity(context, shareIntent) ? shareIntent : null;
    }

    public static Intent getShareToFacebook(Context context, Uri photoUri, String eventName, String description) {
        return getShareToFacebook(context, photoUri, eventName, description, MIME_IMAGE_TYPE);
    }

    /**
     * The mimeType overload lets callers send video or other types to the same target; the shorter
     * form uses MIME_IMAGE_TYPE.
     */
    public static Intent getShareToFacebook(Context context, Uri photoUri, String eventName, String description,
                                            String mimeType) {
        return getShareIntent(context, photoUri, false, eventName, description, PACKAGE_FACEBOOK_APP, "", mimeType);
    }

    public static Intent getShareToInstagram(Context context, Uri photoUri, String eventName, String description) {
        return getShareToInstagram(context, photoUri, eventName, description, MIME_IMAGE_TYPE);
    }

    public static Intent getShareToInstagram(Context context, Uri photoUri, String eventName, String description,
                                             String mimeType) {
        return getShareIntent(context, photoUri, true, eventName, description, PACKAGE_INSTAGRAM_APP, "", mimeType);
    }

    public static Intent getShareToGooglePlus(Context context, Uri photoUri, String description) {
        // No subject is passed, so only the description and the Uri go into the intent.
        return getShareIntent(context, photoUri, true, null, description, PACKAGE_GOOGLE_PLUS_APP, "");
    }

    public static Intent getShareToYoutube(Context context, Uri photoUri, String eventName, String description) {
        return getShareIntent(context, photoUri, false, eventName, description, PACKAGE_YOUTUBE_APP, "", MIME_VIDEO_TYPE);
    }

    public static Intent getShareToTikTok(Context context, Uri photoUri) {
        // Neither subject nor text is given; the text extra is still added as an empty string.
        return getShareIntent(context, photoUri, false, null, null, PACKAGE_TIKTOK_TRILL, PACKAGE_TIKTOK_MUSICALLY, MIME_VIDEO_TYPE);
    }

    public static Intent getShareToMMS(Context context, Uri photoUri, String description) {
        // Falls back to PACKAGE_GOOGLE_TALK_APP when PACKAGE_MMS_APP is not installed.
        return getShareIntent(context, photoUri, true, null, description, PACKAGE_MMS_APP, PACKAGE_GOOGLE_TALK_APP);
    }

    public static Intent getShareToEmail(Context context, Uri photoUri, String eventName, String description) {
        // Prefers PACKAGE_GOOGLE_GMAIL_APP and falls back to PACKAGE_MAIL_APP. Because noEmail is
        // passed, EXTRA_EMAIL is set to an empty string even for these mail targets.
        return getShareIntent(context, photoUri, true, eventName, description, PACKAGE_GOOGLE_GMAIL_APP,
                PACKAGE_MAIL_APP);
    }

    public static Intent getShareToBluetooth(Context context, Uri photoUri, String description) {
        // Shares as an image type with no subject and without the empty EXTRA_EMAIL.
        return getShareIntent(context, photoUri, false, null, description, PACKAGE_BLUETOOTH_APP, "");
    }
}
