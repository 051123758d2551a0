/*
 * Parses a VAST document into a Vast that holds its version, its top-level error tracker and its
 * ads, and offers pickers for a companion and a media file. load reads from a URL and only parses.
 * The process methods also resolve wrapper ads repeatedly and reject documents that end up with no
 * ads. VastBuilder reads the root element and can rebuild a Vast with a replaced ad list, dropping
 * ads whose builders return null.
 */
package com.privito.sdk.vast.domain;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Vast {

    final String version;
    final ErrorTracker error;
    final List<Ad2> ads;

    private Vast(final String version, final ErrorTracker error, final List<Ad2> ads) {
        this.version = version;
        this.error = error;
        // The list is wrapped read-only; process builds a new Vast rather than changing ads.
        this.ads = Collections.unmodifiableList(ads);
    }

    public final static Vast load(final String url) throws IOException {
        InputStream inputStream = null;
        try {
            // An IOException from openUrl propagates to the caller, and XML errors become
            // ParserException; the stream is closed in every case. Wrapper ads are returned as
            // parsed, not unwrapped.
            inputStream = MediaFiles.openUrl(url);
            return new VastBuilder(inputStream).build();
        } catch (XmlPullParserException e) {
            throw new ParserException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public final static Vast process(final InputStream inputStream) throws IOException {
        Vast vast;
        try {
            vast = new VastBuilder(inputStream).build();
        } catch (XmlPullParserException xppe) {
            throw new ParserException(xppe);
        }
        if (vast != null) {
            boolean needUnwrap;
            // Each pass replaces every ad with the result of ad.unwrap() whenever at least one ad
            // is a wrapper, then rebuilds. Passes repeat until no wrapper remains or the rebuild
            // returns null.
            do {
                needUnwrap = false;
                if (!vast.ads.isEmpty()) {
                    for (final Ad2 ad : vast.ads) {
                        if (ad.isWrapper()) {
                            needUnwrap = true;
                            break;
                        }
                    }
                }
                if (needUnwrap) {
                    final List<Ad2> ads = new ArrayList<>(vast.ads.size());
                    if (!vast.ads.isEmpty()) {
                        for (final Ad2 ad : vast.ads) {
                            ads.addAll(ad.unwrap());
                        }
                    }
                    // setAds replaces the ad list that the copy constructor produced with the
                    // unwrapped one.
                    vast = new VastBuilder(vast).setAds(ads).build();
                }
            } while (needUnwrap && vast != null);
        }
        if (vast == null) {
            throw new VastException("Cannot process VAST xml. Some of mandatory components are missing");
        }
        // When no ads survive parsing and unwrapping, error code 303 is reported through the
        // document's tracker, if it has one, before the exception is thrown.
        if (vast.ads.isEmpty()) {
            if (vast.error != null) {
                vast.error.track(303);
            }
            throw new VastException("Cannot process VAST xml. Some of mandatory components are missing");
        }
        return vast;
    }

    public static Vast process(final String data) throws IOException {
        ByteArrayInputStream inputStream = null;
        try {
            // The text is handed to the stream-based process as UTF-8 bytes; that method does the
            // parsing and unwrapping.
            inputStream = new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")));
            return process(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    public final Companion pickCompanion(final CompanionPicker picker) {
        // Only ads not marked excluded contribute, in ad order. With no picker, the first
        // companion is returned, or null if there are none.
        final List<Companion> companions = new ArrayList<>(ads.size());
        for (final Ad2 ad : ads) {
            if (!ad.isExcluded()) {
                companions.addAll(ad.getCompanions());
            }
        }
        if (picker != null) {
            return picker.pick(companions);
        }
        if (companions.isEmpty()) {
            return null;
        }
        return companions.get(0);
    }

    public final MediaFile pickMediaFile(final MediaFiles.Picker picker) {
        // These are gathered the same way as companions; a MediaPicker passed here reorders this
        // temporary list, not the ads.
        final List<MediaFile> mediaFiles = new ArrayList<>(ads.size());
        for (final Ad2 ad : ads) {
            if (!ad.isExcluded()) {
                mediaFiles.addAll(ad.getMediaFiles());
            }
        }
        if (picker != null) {
            return picker.pickMediaFile(mediaFiles);
        }
        if (mediaFiles.isEmpty()) {
            return null;
        }
        return mediaFiles.get(0);
    }

    public static final class VastBuilder {

        private final String version;

        private ErrorTracker.ErrorTrackerBuilder error;
        private List<Ad2.AdBuilder> ads;

        private VastBuilder(final Vast model) {
            version = model.version;
            error = model.error == null ? null : model.error.toBuilder();
            ads = new ArrayList<>(model.ads.size());
            for (final Ad2 ad : model.ads) {
                if ((Object) ad instanceof ErrorTracker) {
                    ads.add(new Ad2.AdBuilder(ad));
                }
            }
        }

        public VastBuilder(final InputStream inputStream) throws IOException, XmlPullParserException {
            this(createParser(inputStream));
        }

        private static XmlPullParser createParser(InputStream inputStream) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag names are compared as written, prefixes included.
            // A null encoding lets the parser detect the encoding, and nextTag positions the
            // parser on the root start tag that the constructor requires.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            return parser;
        }

        private VastBuilder(final XmlPullParser parser) throws IOException, XmlPullParserException {
            // A root other than VAST throws XmlPullParserException, which load and process turn
            // into ParserException.
            parser.require(XmlPullParser.START_TAG, null, "VAST");
            version = parser.getAttributeValue(null, "version");

            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (XmlPullParser.START_TAG == parser.getEventType()) {
                    final String tagName = parser.getName();
                    if ("Error".equalsIgnoreCase(tagName)) {
                        // A repeated Error element replaces the earlier one, so only the last is
                        // kept.
                        error = new ErrorTracker.ErrorTrackerBuilder(parser);
                    } else if ("Ad".equalsIgnoreCase(tagName)) {
                        if (ads == null) {
                            ads = new ArrayList<>();
                        }
                        ads.add(new Ad2.AdBuilder(parser));
                    } else {
                        Companion.skipElement(parser);
                    }
                }
            }
        }

        public final VastBuilder setAds(List<Ad2> ads) {
            this.ads = new ArrayList<>(ads.size());
            for (final Ad2 ad : ads) {
                this.ads.add(new Ad2.AdBuilder(ad));
            }
            return this;
        }

        public final Vast build() {
            // A missing version attribute makes build return null, which process reports as a
            // VastException.
            if (version == null) {
                return null;
            }
            // Ads whose builders return null are dropped, so the result can hold fewer ads than
            // were parsed, or none.
            final List<Ad2> ads = new ArrayList<>(this.ads == null ? 0 : this.ads.size());
            if (this.ads != null && !this.ads.isEmpty()) {
                for (final Ad2.AdBuilder ad : this.ads) {
                    final Ad2 result = ad.build();
                    if (result != null) {
                        ads.add(result);
                    }
                }
            }
            return new Vast(version, error == null ? null : error.build(), ads);
        }
    }
}
