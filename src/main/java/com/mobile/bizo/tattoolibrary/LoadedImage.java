/*
 * Image load contract: attach an ImageLoaderCallback with setListener, then call start.
 */
package com.mobile.bizo.tattoolibrary;

public interface LoadedImage {
    public void setListener(ImageLoaderCallback listener);

    public void start();
}
