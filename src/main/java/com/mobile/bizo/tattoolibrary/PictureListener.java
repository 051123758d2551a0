/*
 * Callbacks that report when a Tattoo is loaded, changed or deleted.
 */
package com.mobile.bizo.tattoolibrary;

public interface PictureListener {
	public void onPictureLoaded(Tattoo tattoo);
	public void onPictureChanged(Tattoo tattoo);
	public void onPictureDeleted(Tattoo tattoo);
}
