/*
 * Builds ACTION_VIEW intents for an image URI, any URL string and a video URL. Image and video
 * types come from the URL's file extension, put into a wildcard MIME type by buildMimeType. Every
 * method adds FLAG_ACTIVITY_NEW_TASK when the given context is not an Activity, because Android
 * needs that flag to start an activity from a non-Activity context.
 */
package com.nornera.android.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class IntentUtils
{
    private IntentUtils()
    {
    }

    private static String buildMimeType(String currentMimeType, String extension)
    {
        String mimeType = currentMimeType;
        if (!TextUtils.isEmpty(extension))
        {
            mimeType = currentMimeType.replace("*", extension).toLowerCase(Locale.US);
        }
        return mimeType;
    }

    public static Intent getIntentForImage(Context applicationContext, Uri url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
        String mimeType = buildMimeType("image/*", fileExtension);

        intent.setDataAndType(url, mimeType);

        if (!(applicationContext instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getIntentForUri(Context applicationContext, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(applicationContext instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getIntentForVideo(Context applicationContext, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = buildMimeType("video/*", fileExtension);

        intent.setDataAndType(Uri.parse(url), mimeType);

        if (!(applicationContext instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
