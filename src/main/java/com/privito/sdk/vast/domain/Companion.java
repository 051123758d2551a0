/*
 * Holds one parsed companion ad (its sizes, resources, click data and tracking data). It also
 * supplies the shared XmlPullParser helpers that Icon, MediaFiles and Vast use to read text,
 * attributes and times and to skip unknown elements. The element readers expect the parser on a
 * START_TAG and leave it on the matching END_TAG, which lets the callers' loops advance with
 * next().
 */
package com.privito.sdk.vast.domain;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Companion {
    final int width;
    final int height;
    final Resources2 resources;

    final String companionId;
    final Integer assetWidth;
    final Integer assetHeight;
    final Integer expandedWidth;
    final Integer expandedHeight;
    final String apiFramework;
    final String adSlotId;
    final String clickThrough;
    final String altText;
    final List<TrackerEntry> clickTrackings;
    final List<CompanionResource> trackingEvents;

    Companion(
            String companionId,
            int width,
            int height,
            Integer assetWidth,
            Integer assetHeight,
            Integer expandedWidth,
            Integer expandedHeight,
            String apiFramework,
            String adSlotId,
            Resources2 resources,
            String clickThrough,
            String altText,
            List<TrackerEntry> clickTrackings,
            List<CompanionResource> trackingEvents
    ) {
        this.companionId = companionId;
        this.width = width;
        this.height = height;
        this.assetWidth = assetWidth;
        this.assetHeight = assetHeight;
        this.expandedWidth = expandedWidth;
        this.expandedHeight = expandedHeight;
        this.apiFramework = apiFramework;
        this.adSlotId = adSlotId;
        this.resources = resources;
        this.clickThrough = clickThrough;
        this.altText = altText;
        this.clickTrackings = clickTrackings;
        this.trackingEvents = trackingEvents;
    }

    final static String readTextElement(final XmlPullParser parser, final String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        // readText leaves the parser on the END_TAG, which the second require checks; an element
        // that contains a child tag fails that check.
        final String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return text;
    }

    final static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element yields END_TAG here, so null is returned with the parser already on the
        // closing tag. Otherwise the text is trimmed and nextTag steps to the closing tag.
        if (XmlPullParser.TEXT == parser.next()) {
            final String s = parser.getText();
            final String result = s != null ? s.trim() : null;
            parser.nextTag();
            return result;
        }
        return null;
    }

    final static void skipElement(final XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts the open elements from the current start tag. For example, <a><b/></a> goes
        // 1, 2, 1, 0 and stops on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    final static Boolean readBooleanAttribute(final XmlPullParser parser, final String name) {
        try {
            // Boolean.parseBoolean returns false for a null value, so a missing attribute or any
            // value other than "true" gives false rather than null.
            return Boolean.parseBoolean(parser.getAttributeValue(null, name));
        } catch (final Exception ignored) {
        }
        return null;
    }

    final static Integer readIntAttribute(final XmlPullParser parser, final String name) {
        try {
            // A missing attribute makes parseInt throw, so both missing and non-numeric values
            // return null.
            return Integer.parseInt(parser.getAttributeValue(null, name));
        } catch (final Exception ignored) {
        }
        return null;
    }

    // Parses a "hh:mm:ss.mmm" time attribute into milliseconds
    final static Integer readTimeAttribute(final XmlPullParser parser, final String name) {
        final String v = parser.getAttributeValue(null, name);
        if (v != null) {
            // Example: "00:01:30.500" gives 0 + 60000 + 30500 = 90500 ms. A value without exactly
            // three colon-separated parts returns null, while a non-numeric part lets
            // NumberFormatException escape.
            final String[] parts = v.split(":");
            if (parts.length == 3) {
                return (Integer.parseInt(parts[0]) * 60 * 60 * 1000) + (Integer.parseInt(parts[1]) * 60 * 1000) + ((int) (Float.parseFloat(parts[2]) * 1000f));
            }
        }
        return null;
    }

    final CompanionBuilder toBuilder() {
        return new CompanionBuilder(this);
    }

    String getResourceUrl() {
        return resources.url;
    }
}
