/*
 * Base for media file handling and for parsing a MediaFiles element. MediaFilesBuilder collects
 * one MediaFile builder for each MediaFile child, or for each existing MediaFile. Its build keeps
 * only the files that build successfully. openUrl opens a URL stream for callers such as Vast.load
 * and passes any failure on unwrapped.
 */
package com.privito.sdk.vast.domain;

import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class MediaFiles<B> {

    public interface Picker {
        MediaFile pickMediaFile(List<MediaFile> mediaFiles);
    }

    public abstract View createView();

    public abstract com.squareup.okhttp.p getConnection();

    public abstract boolean isValid();

    /**
     * Any exception, including a checked IOException from openStream, reaches the caller as itself
     * through rethrowUnchecked.
     */
    public static InputStream openUrl(final String url) {
        try {
            return new URL(url).openStream();
        } catch (final Throwable tr) {
            throw rethrowUnchecked(tr);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // The generic cast is erased at runtime, so the original throwable is thrown unchanged
        // while the compiler sees no checked exception. The RuntimeException return type is never
        // produced; it only lets callers write throw.
        throw (T) throwable;
    }

    final static class MediaFilesBuilder {

        private List<MediaFile.MediaFileBuilder> mediaFiles;

        MediaFilesBuilder(final List<MediaFile> mediaFiles) {
            this.mediaFiles = new ArrayList<>(mediaFiles.size());
            for (final MediaFile mediaFile : mediaFiles) {
                this.mediaFiles.add(mediaFile.toBuilder());
            }
        }

        MediaFilesBuilder(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "MediaFiles");

            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    // Children other than MediaFile are skipped whole, so the loop stops only at
                    // the closing MediaFiles tag.
                    if ("MediaFile".equalsIgnoreCase(parser.getName())) {
                        if (mediaFiles == null) {
                            mediaFiles = new ArrayList<>();
                        }
                        mediaFiles.add(new MediaFile.MediaFileBuilder(parser));
                    } else {
                        Companion.skipElement(parser);
                    }
                }
            }
        }

        final List<MediaFile> build() {
            // Returns null rather than an empty list when no MediaFile was found or none of them
            // builds.
            if (mediaFiles == null || mediaFiles.isEmpty()) {
                return null;
            }
            final List<MediaFile> files = new ArrayList<>(mediaFiles.size());
            for (final MediaFile.MediaFileBuilder mediaFile : mediaFiles) {
                final MediaFile file = mediaFile.build();
                if (file != null) {
                    files.add(file);
                }
            }
            return files.isEmpty() ? null : files;
        }
    }
}
