/*
 * Checks whether external media storage can be written, and saves a Bitmap there as a new file on
 * a background thread. isAvailable requires mounted storage plus a positive result from Validator:
 * b below API 23, and a from API 23 on, once WRITE_EXTERNAL_STORAGE is found not to be permanently
 * denied. storeBitmap reports through an optional MediaStorageListener, calling onSuccess with the
 * written path or onFailure with a NorneRaException.
 */
package com.nornera.android.core.util;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.permissions.PermissionsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MediaStorageHelper
{

    /**
     * Returns true if media storage is available, false otherwise.
     */
    public static boolean isAvailable(Context applicationContext)
    {
        boolean mediaIsAvailable = false;

        boolean hasExternalStorage = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (hasExternalStorage)
        {
            if(Build.VERSION.SDK_INT < 23)
            {
                mediaIsAvailable = Validator.b(applicationContext);
            }
            else
            {
                // A permanent denial short-circuits the && below, so Validator.a is not called.
                boolean permissionDeniedForever =
                        PermissionsManager.permissionDeniedForever(
                                applicationContext,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean hasPermission = !permissionDeniedForever &&
                        Validator.a(applicationContext);

                //Check if permission is granted
                mediaIsAvailable = hasPermission;
            }
        }

        return mediaIsAvailable;
    }

    /**
     * Stores the bitmap in background as a new file under the external storage directory.
     */
    public static void storeBitmap(final Bitmap bitmap, final String path, final String filename, final Bitmap.CompressFormat compressFormat,
                                   final MediaStorageListener listener){
        final Runnable storageRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                FileOutputStream fos = null;
                ByteArrayInputStream bis = null;
                try
                {
                    File myNewFolder = new File(Environment.getExternalStorageDirectory(), path);
                    // mkdirs returns false when the folder already exists, so the isDirectory
                    // check lets existing folders be used and only fails when no folder is there
                    // after the attempt.
                    boolean myNewFolderIsCreated = myNewFolder.mkdirs();
                    if (!myNewFolderIsCreated && !myNewFolder.isDirectory())
                    {
                        logError("Picture directory can not be created.");
                        return;
                    }
                    File file = new File(myNewFolder, filename);
                    // An existing file is never overwritten; the caller has to choose a filename
                    // not yet present under the folder.
                    if (file.isDirectory() || file.exists())
                    {
                        logError("Path already exists.");
                        return;
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The image is compressed fully in memory at quality 100 before the output
                    // file is opened, so the file is only created once the bytes exist.
                    bitmap.compress(compressFormat, 100, bos);
                    byte[] bitmapData = bos.toByteArray();
                    bis = new ByteArrayInputStream(bitmapData);
                    fos = new FileOutputStream(file);
                    StreamHelper.copy(bis, fos);
                    if (listener != null){
                        // Listener callbacks run on the thread executing this Runnable, not on the
                        // thread that called storeBitmap.
                        listener.onSuccess(file.getPath());
                    }
                }
                catch (Exception e)
                {
                    // Any exception, including one thrown inside onSuccess, ends up as an
                    // onFailure call carrying its message.
                    logError("Bitmap storage has failed. " + e.getMessage());
                }
                finally
                {
                    StreamHelper.close(bis);
                    StreamHelper.close(fos);
                }
            }

            // Failures pass silently when no listener was given.
            private void logError(String msg){
                if (listener != null){
                    listener.onFailure(new NorneRaException(msg));
                }
            }
        };

        ThreadPool.executeInBackground(storageRunnable);

    }

    public interface MediaStorageListener
    {
        void onSuccess(String path);
        void onFailure(NorneRaException exception);
    }
}
