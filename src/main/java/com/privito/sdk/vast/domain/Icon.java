/*
 * Models a VAST Icon and builds it from XML. IconBuilder reads the size and timing attributes,
 * resources, click data and view-tracking urls from an Icon element. build turns these into an
 * Icon, or into null when the size or resources are unusable. toBuilder goes the other way,
 * copying an Icon into a fresh builder so it can be rebuilt.
 */
package com.privito.sdk.vast.domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Icon {
    final int width;
    final int height;
    /**
     * offset and duration are milliseconds from readTimeAttribute, and are null when absent.
     */
    final Integer offset;
    final Integer duration;

    final Resources2 resources;
    final IconClicks clicks;
    final List<String> viewTrackings;

    Icon(
            int width,
            int height,
            Integer offset,
            Integer duration,
            Resources2 resources,
            IconClicks clicks,
            List<String> viewTrackings
    ) {
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.duration = duration;
        this.resources = resources;
        this.clicks = clicks;
        // The list is wrapped read-only, so callers cannot change it through the Icon; toBuilder
        // copies it before any edit.
        this.viewTrackings = Collections.unmodifiableList(viewTrackings);
    }

    public interface Picker {
        Icon pick(Collection<Icon> icons);
    }

    final IconBuilder toBuilder() {
        return new IconBuilder(this);
    }

    static final class IconBuilder {

        private final Integer width;
        private final Integer height;
        private final Integer offset;
        private final Integer duration;

        private Resources2.ResourcesBuilder resources;
        private IconClicks.IconClicksBuilder clicks;
        private List<String> viewTrackings;

        private IconBuilder(final Icon icon) {
            width = icon.width;
            height = icon.height;
            offset = icon.offset;
            duration = icon.duration;

            // icon.resources is never null here, since build returns null rather than creating an
            // Icon without resources.
            resources = icon.resources.toBuilder();
            clicks = icon.clicks == null ? null : new IconClicks.IconClicksBuilder(icon.clicks);
            viewTrackings = new ArrayList<>(icon.viewTrackings);
        }

        IconBuilder(final XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Icon");

            // The attributes are read while the parser is still on the Icon start tag, before the
            // loop below moves past it.
            width = Companion.readIntAttribute(parser, "width");
            height = Companion.readIntAttribute(parser, "height");
            offset = Companion.readTimeAttribute(parser, "offset");
            duration = Companion.readTimeAttribute(parser, "duration");

            // The loop ends at the first END_TAG seen at this level, which is that of Icon itself,
            // because each child handler consumes its element up to its own closing tag.
            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    final String tagName = parser.getName();
                    if ("StaticResource".equalsIgnoreCase(tagName)) {
                        // The resources builder is created lazily on the first resource tag, so if
                        // it is still absent later, the Icon had no resources.
                        if (resources == null) {
                            resources = new Resources2.ResourcesBuilder();
                        }
                        resources.setStaticResource(new StaticResource.StaticResourceBuilder(parser));
                    } else if ("IFrameResource".equalsIgnoreCase(tagName)) {
                        if (resources == null) {
                            resources = new Resources2.ResourcesBuilder();
                        }
                        resources.setIFrameResource(Companion.readTextElement(parser, tagName));
                    } else if ("HTMLResource".equalsIgnoreCase(tagName)) {
                        if (resources == null) {
                            resources = new Resources2.ResourcesBuilder();
                        }
                        resources.setHtmlResource(Companion.readTextElement(parser, tagName));
                    } else if ("IconClicks".equalsIgnoreCase(tagName)) {
                        clicks = new IconClicks.IconClicksBuilder(parser);
                    } else if ("IconViewTracking".equalsIgnoreCase(tagName)) {
                        if (viewTrackings == null) {
                            viewTrackings = new ArrayList<>();
                        }
                        viewTrackings.add(Companion.readTextElement(parser, tagName));
                    } else {
                        // Unknown children are skipped whole, so their nested tags cannot end the
                        // loop early.
                        Companion.skipElement(parser);
                    }
                }
            }
        }

        final Icon build() {
            // A missing or non-positive width or height drops the icon; for example, width="0" or
            // a missing height returns null.
            if (width == null || width <= 0 || height == null || height <= 0) {
                return null;
            }

            // An Icon with no IconViewTracking elements gets an empty list rather than null.
            if (viewTrackings == null) {
                viewTrackings = Collections.emptyList();
            }

            final Resources2 resources = this.resources == null ? null : this.resources.build();
            // Resources that fail their own build also drop the icon.
            if (resources == null) {
                return null;
            }

            return new Icon(
                    width,
                    height,
                    offset,
                    duration,
                    resources,
                    this.clicks == null ? null : this.clicks.build(),
                    viewTrackings
            );
        }
    }
}
