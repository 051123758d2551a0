/*
 * Abstract tattoo entry with a name, sort order, tags, flags and an optional loaded bitmap, linked
 * to neighbours through previous and next references. Subclasses supply the image stream, which
 * the thumbnail stream uses by default. The bitmap is recycled on release only when it was set as
 * owned.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;

import com.mobile.bizo.common.NotAvailableException;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public abstract class Tattoo extends TattooItem {
    private String name;
    private Tattoo parent;
    private Bitmap bitmap;
    /**
     * Whether releaseBitmap recycles the bitmap; set together with the bitmap in setBitmap.
     */
    private boolean recycleOnRelease;
    private Tattoo child;
    private int sortOrder;
    private Set<String> tags = new HashSet<String>();
    private boolean available;
    private boolean resizable;
    private boolean shared;
    private String label;

    public Tattoo(String name, boolean isAvailable, int sortOrder, boolean resizable) {
        this(name, isAvailable, sortOrder, resizable, false);
    }

    public Tattoo(String name, boolean isAvailable, int sortOrder, boolean resizable, boolean shared) {
        this.name = name;
        this.available = isAvailable;
        this.sortOrder = sortOrder;
        this.resizable = resizable;
        this.shared = shared;
    }

    public boolean isRecyclable() {
        return recycleOnRelease;
    }

    public void setPrevious(Tattoo parent) {
        this.parent = parent;
    }

    /**
     * Pass true only for a bitmap this tattoo alone uses, because releaseBitmap will then recycle
     * it for every holder.
     */
    public void setBitmap(Bitmap bitmap, boolean recycleOnRelease) {
        this.bitmap = bitmap;
        this.recycleOnRelease = recycleOnRelease;
    }

    public void setNext(Tattoo child) {
        this.child = child;
    }

    /**
     * Always drops the reference, but recycles the bitmap only when it is owned.
     */
    public void releaseBitmap() {
        if (bitmap != null) {
            if (recycleOnRelease) {
                bitmap.recycle();
            }

            bitmap = null;
        }
    }

    public boolean isDownloaded(Context context) {
        return true;
    }

    @Override
    public boolean isFree() {
        return this.available;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The key given by the source (an asset path), else the name.
     */
    public String getId() {
        return key != null ? key : name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Bitmap getThumbnail(Context context) {
        return loadBitmap(context);
    }

    public Tattoo getPrevious() {
        return this.parent;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public Tattoo getNext() {
        return child;
    }

    public int getPriority() {
        return sortOrder;
    }

    public Set<String> getTags() {
        return tags;
    }

    public PictureLoader createLoader(Context context) {
        return new PictureLoader(context, this);
    }
    public abstract InputStream openStream(Context context);

    public InputStream openThumbnailStream(Context context) throws NotAvailableException {
        return openStream(context);
    }

    /**
     * Returns the resizable flag from the constructor.
     */
    public boolean isColored() {
        return resizable;
    }

    /**
     * Returns the shared flag from the constructor, which is false with the four-argument
     * constructor.
     */
    public boolean isNew() {
        return shared;
    }

    /**
     * A recycled bitmap counts as not loaded even while the reference is still held.
     */
    public boolean isLoaded() {
        return bitmap != null && !bitmap.isRecycled();
    }

}
