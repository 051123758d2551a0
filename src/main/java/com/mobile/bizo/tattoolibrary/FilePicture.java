/*
 * Tattoo whose image comes from a local file. It counts as downloaded only while that file exists.
 * It decodes through the inherited decodeFile and opens a plain FileInputStream for callers that
 * want raw bytes.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Tattoo that gets the image from file.
 *
 */
public class FilePicture extends Tattoo
{
    protected File file;
    
    /**
     * The Tattoo that gets the image from file.
     */
    public FilePicture(File file, String name, boolean mirrorFlip, int defaultTransparency, boolean horizontalFlip, boolean verticalFlip)
    {
        super(name, mirrorFlip, defaultTransparency, horizontalFlip, verticalFlip);
        this.file = file;
    }
    
    @Override
    public boolean isDownloaded(Context context)
    {
        // A null file reads as not downloaded instead of throwing.
        return file != null && file.exists();
    }
    
    public File getFile()
    {
        return file;
    }
    
    /**
     * Returns null instead of throwing when the file cannot be opened (FileNotFoundException is an
     * IOException), so callers must check the result for null.
     */
    protected InputStream openStream(File file)
    {
        InputStream resultStream = null;
        try
        {
            resultStream = new FileInputStream(file);
        }
        catch (IOException e)
        {
            Log.e("FilePicture", "Error while opening file", e);
        }
        return resultStream;
    }
    
    @Override
    public Bitmap loadBitmap(Context context)
    {
        return decodeFile(context, file);
    }
    
    @Override
    public InputStream openStream(Context context)
    {
        return openStream(file);
    }
    
}
