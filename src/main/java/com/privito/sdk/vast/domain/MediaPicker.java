/*
 * Chooses a video file. It sorts the given list in place by how far each file's pixel area is from
 * the screen's, then returns the first file whose type matches a supported video format, or null
 * if none does.
 */
package com.privito.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class MediaPicker implements MediaFiles.Picker {

    private final int screenArea;

    public MediaPicker(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenArea = dm.widthPixels * dm.heightPixels;
    }

    @Override
    public MediaFile pickMediaFile(final List<MediaFile> mediaFiles) {
        // This reorders the caller's list. For example, on a 1920x1080 screen a 1920x1080 file
        // (distance 0) sorts before a 1280x720 one (distance 1152000).
        Collections.sort(mediaFiles, new MediaPickerComparator());

        MediaFile mediaFile = null;

        for (MediaFile file : mediaFiles) {
            // matches requires the whole type to match, and (?i) applies only after its position.
            // So "video/" is case-sensitive but the subtype ending is not: "video/MP4" and
            // "video/x-matroska" match, while "Video/mp4" does not.
            if (file.type.matches("video/.*(?i)(mp4|3gpp|mp2t|webm|matroska)")) {
                mediaFile = file;
                break;
            }
        }

        return mediaFile;
    }

    final class MediaPickerComparator implements Comparator {

        private MediaPickerComparator() {
        }

        @Override
        public final int compare(Object lhs, Object rhs) {
            MediaFile l = (MediaFile) lhs;
            MediaFile r = (MediaFile) rhs;
            final int p1 = l.width * l.height;
            final int p2 = r.width * r.height;

            int i1 = Math.abs(p1 - MediaPicker.this.screenArea);
            int i2 = Math.abs(p2 - MediaPicker.this.screenArea);
            return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
        }
    }
}
