package com.nornera.android.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.communication.listeners.ImageRequestListener;
import com.nornera.android.core.exception.NorneRaAPIException;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.permissions.PermissionsListener;
import com.nornera.android.core.permissions.PermissionsManager;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.location.core.communication.listeners.RetailMapImageRequestListener;
import com.nornera.android.location.core.communication.listeners.RetailMapsRequestListener;
import com.nornera.android.location.core.communication.listeners.RetailsRequestListener;
import com.nornera.android.location.core.communication.listeners.StoresRequestListener;
import com.nornera.android.location.exception.LocationExceptionMapping;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.location.models.Retail;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.RetailMapImage;
import com.nornera.android.location.models.Store;
import com.nornera.android.location.private_.LocationAccuracy;
import com.nornera.android.location.private_.LocationAccuracyProvider;
import com.nornera.android.location.private_.LocationRequester;
import com.nornera.android.location.private_.InLocoInitializer;
import com.nornera.android.location.private_.InitType;
import com.nornera.android.location.private_.MapsLocationProvider;
import com.nornera.android.location.private_.RetailRequests;
import com.nornera.android.location.private_.TrackingHelper;

import java.util.List;
import java.util.Locale;

/**
 * Static entry point; most location calls first check the tracking flag in InLocoOptions and fail
 * fast when it is off.
 */
public final class InLoco
{

    private InLoco()
    {
    }

    public static void init(final Context context, final InLocoOptions options)
    {
        // The application context is passed on so that an Activity passed in is not held by the
        // initializer.
        InLocoInitializer
                .initialize(context.getApplicationContext(), options, InitType.Mode.DEFAULT);
    }

    public static boolean isLocationTrackingEnabled(final Context context)
    {
        final InLocoOptions instance = InLocoOptions.getInstance(context);
        return instance.isLocationTrackingEnabled();
    }

    /**
     * Removes Location updates.
     */
    public static void removeLocationUpdates(final Context context, final LocationListener listener)
    {
        // When tracking is disabled the listener still gets a callback, UNAVAILABLE, so callers
        // waiting on a result are not left hanging.
        if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
        {
            LocationRequester.removeLocationUpdates(context, listener);
        }
        else
        {
            DevLogger.i("No Location updates registered, as Background Location Tracking is disabled");
            listener.onLocationError(LocationError.UNAVAILABLE);
        }
    }

    /**
     * Behaves the same as removeLocationUpdates; the maps variant shares the same removal path in
     * LocationRequester.
     */
    public static void removeMapsLocationUpdates(final Context context, final LocationListener listener)
    {
        if (InLoco.isLocationTrackingEnabled(context))
        {
            LocationRequester.removeLocationUpdates(context, listener);
        }
        else
        {
            DevLogger.i("No Location updates registered, as Background Location Tracking is disabled");
            listener.onLocationError(LocationError.UNAVAILABLE);
        }
    }

    /**
     * Request permissions
     *
     * @param context     activity instance used for the permission request
     */
    public static void requestCoarseLocationPermission(
            final Activity context,
            final boolean fromSplash)
    {
        // When tracking is off no permission dialog is shown and nothing is reported back to the
        // caller; only a log line is written.
        if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
        {
            LocationRequester.requestLocationPermission(context, fromSplash);
        }
        else
        {
            DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
        }
    }

    /**
     * Request a single location.
     *
     * @param listener Will be called when the location was found or an error occurred.
     */
    public static void requestLocation(final Context context, final LocationListener listener)
    {
        // A default LocationAccuracyProvider decides the accuracy for this single request.
        if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
        {
            LocationRequester.requestLocation(context, listener, new LocationAccuracyProvider());
        }
        else
        {
            DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
            listener.onLocationError(LocationError.UNAVAILABLE);
        }
    }

    /**
     * Request permissions
     *
     * @param context    activity instance used for the permission request
     */
    public static void requestLocationPermission(final Activity context,
                                                 final boolean fromSplash)
    {
        // Same gate and delegate as requestCoarseLocationPermission; neither variant notifies the
        // caller when tracking is disabled.
        if (InLoco.isLocationTrackingEnabled(context))
        {
            LocationRequester.requestLocationPermission(context, fromSplash);
        }
        else
        {
            DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
        }
    }

    /**
     * Requests location updates with fine accuracy.
     *
     * @param listener Will be called when the location was found or an error occurred.
     */
    public static void requestLocationUpdates(final Context context,
                                              final LocationListener listener)
    {
        if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
        {
            // The anonymous provider pins the accuracy to FINE for every update of this
            // registration.
            LocationRequester.requestLocationUpdates(context, listener, new LocationAccuracyProvider()
            {
                @Override
                public final LocationAccuracy getAccuracy()
                {
                    return LocationAccuracy.FINE;
                }
            });
        }
        else
        {
            DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
            listener.onLocationError(LocationError.UNAVAILABLE);
        }
    }

    /**
     * Request Retail Map Image. Returns the associated Object handling the request.
     *
     * @param context         The context to use to execute the request
     * @param retailId        Retail Id that has the map
     * @param retailMapId     Map Id to request the image
     * @param listener        Response Callback for the request
     * @return Returns the Request Object.
     */
    public static Request requestMapImage(final Context context, final String retailId,
                                          final String retailMapId,
                                          final RetailMapImageRequestListener listener)
    {
        // Overlays are included by default.
        return InLoco.requestMapImage(context, retailId, retailMapId, true, listener);
    }

    /**
     * Request Retail Map Image. Returns the associated Object handling the request.
     *
     * @param context         The context to use to execute the request
     * @param retailId        Retail Id that has the map
     * @param retailMapId     Map Id to request the image
     * @param listener        Response Callback for the request
     * @return Returns the Request Object.
     */
    public static Request requestMapImage(final Context context, final String retailId,
                                          final String retailMapId, final boolean includeOverlays,
                                          final RetailMapImageRequestListener listener)
    {
        // Results arrive off the main thread; each callback is re-posted through
        // ThreadPool.executeInMain so listeners can touch UI directly.
        return RetailRequests.requestMapImage(context, retailId, retailMapId, includeOverlays,
                new RequestListener<RetailMapImage>()
                {
                    @Override
                    public void onRequestFinished(final RetailMapImage object)
                    {
                        ThreadPool.executeInMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onRequestFinished(object);
                            }
                        });
                    }

                    @Override
                    public void onRequestFailed(final NorneRaException ex)
                    {
                        ThreadPool.executeInMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Failures are passed through LocationExceptionMapping before
                                // reaching the caller, so listeners see the mapped exception and
                                // not the raw one.
                                listener.onRequestFailed(LocationExceptionMapping.parseException(ex));
                            }
                        });
                    }
                }
        );
    }

    /**
     * Request a List of Retail Maps.
     *
     * @param context  The context to use to execute the request
     * @param retailId Retail Id that has the maps
     * @param listener Response Callback for the request
     * @return Request Object.
     */
    public static Request requestMaps(final Context context, final String retailId,
                                      final RetailMapsRequestListener listener)
            throws NorneRaAPIException
    {
        // Unlike the other request methods, this one declares NorneRaAPIException, so callers
        // must handle it.
        return RetailRequests.requestMaps(context, retailId,
                new RequestListener<List<RetailMap>>()
                {
                    @Override
                    public void onRequestFinished(final List<RetailMap> object)
                    {
                        ThreadPool.executeInMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onRequestFinished(object);
                            }
                        });
                    }

                    @Override
                    public void onRequestFailed(final NorneRaException ex)
                    {
                        ThreadPool.executeInMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onRequestFailed(LocationExceptionMapping.parseException(ex));
                            }
                        });
                    }
                }
        );
    }

    public static void requestMapsLocation(final Context context, final LocationListener listener)
    {
        if (InLoco.isLocationTrackingEnabled(context))
        {
            // MapsLocationProvider supplies the accuracy, unlike requestLocation which uses the
            // default provider.
            LocationRequester.requestLocation(context, listener, new MapsLocationProvider());
        }
        else
        {
            DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
            listener.onLocationError(LocationError.UNAVAILABLE);
        }
    }

    public static void requestMapsLocationUpdates(final Context context,
                                                  final LocationListener listener)
    {
        if (InLoco.isLocationTrackingEnabled(context))
        {
            LocationRequester.requestLocationUpdates(context, listener, new MapsLocationProvider());
        }
        else
        {
            DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
            listener.onLocationError(LocationError.UNAVAILABLE);
        }
    }

    /**
     * Requests the given permissions through the PermissionsManager.
     *
     * @param context     activity instance used for the permission request
     * @param permissions string array containing names of permissions to request
     * @param listener    request result callback
     */
    public static void requestPermissions(final Activity context,
                                          final String[] permissions,
                                          final boolean explain,
                                          final PermissionsListener listener)
    {
        // Any permissions, not just location ones, are blocked while tracking is disabled, and the
        // listener is not called in that case.
        if (InLocoOptions.getInstance(context).isLocationTrackingEnabled())
        {
            PermissionsManager.getInstance()
                    .requestPermissions(context, permissions, explain, listener);
        }
        else
        {
            DevLogger.i("You have to activate Background Location Tracking in order to request location updates");
        }
    }

    /**
     * Request Retail Image. Returns the associated Object handling the request.
     *
     * @param context  The context to use to execute the request
     * @param retailId Retail Id that has the image
     * @param listener Response Callback for the Request
     * @return Request Object.
     */
    public static Request requestRetailImage(final Context context, final String retailId,
                                             final ImageRequestListener listener)
    {
        return RetailRequests.requestRetailImage(context, retailId, new RequestListener<Bitmap>()
        {
            @Override
            public void onRequestFinished(final Bitmap object)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFinished(object);
                    }
                });
            }

            @Override
            public void onRequestFailed(final NorneRaException ex)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFailed(LocationExceptionMapping.parseException(ex));
                    }
                });
            }
        });
    }

    /**
     * Request Retail Image thumbnail. Returns the associated Object handling the request.
     *
     * @param context  The context to use to execute the request
     * @param retailId Retail Id that has the image
     * @param listener Response Callback for the Request
     * @return Request Object.
     */
    public static Request requestRetailImageThumbnail(final Context context, final String retailId,
                                                      final ImageRequestListener listener)
    {
        return RetailRequests.requestRetailImageThumbnail(context, retailId, new RequestListener<Bitmap>()
        {
            @Override
            public void onRequestFinished(final Bitmap object)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFinished(object);
                    }
                });
            }

            @Override
            public void onRequestFailed(final NorneRaException ex)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFailed(LocationExceptionMapping.parseException(ex));
                    }
                });
            }
        });
    }

    /**
     * Request a List of Retails.
     *
     * @param context  The context to use to execute the request
     * @param listener Response Callback for the Request
     */
    public static void requestRetails(Context context,
                                      final RetailsRequestListener listener)
    {
        // No Request handle is returned here, so the caller cannot keep a reference to this
        // request.
        RetailRequests.requestRetails(context, new RequestListener<List<Retail>>()
        {
            @Override
            public void onRequestFinished(final List<Retail> object)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFinished(object);
                    }
                });
            }

            @Override
            public void onRequestFailed(final NorneRaException ex)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFailed(LocationExceptionMapping.parseException(ex));
                    }
                });
            }
        });

    }

    /**
     * Request a List of Stores for a Retail. Returns the associated Object handling the request.
     *
     * @param context  The context to use to execute the request
     * @param retailId Retail Id to look for
     * @param locale   Language to filter the store results.
     * @param listener Response Callback for the Request
     * @return Request Object.
     */
    public static Request requestStores(Context context, String retailId, Locale locale,
                                        final StoresRequestListener listener)
    {
        // The locale is forwarded to filter the store results by language.
        return RetailRequests.requestStores(context, retailId, locale, new RequestListener<List<Store>>()
        {
            @Override
            public void onRequestFinished(final List<Store> object)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFinished(object);
                    }
                });
            }

            @Override
            public void onRequestFailed(final NorneRaException ex)
            {
                ThreadPool.executeInMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onRequestFailed(LocationExceptionMapping.parseException(ex));
                    }
                });
            }
        });
    }

    /**
     * Enables or disables Background Location Tracking and stores the flag in the options.
     */
    public static void setLocationTrackingEnabled(final Context context, final boolean isEnabled)
    {
        // The flag is stored before the scheduler is started or stopped, so code the scheduler
        // runs reads the new value.
        InLocoOptions.getInstance(context).setLocationTrackingEnabled(isEnabled);
        if(isEnabled)
        {
            LocationTracking.Scheduler.start(context, TrackingHelper.getTrackingSettings(context));
        }
        else
        {
            LocationTracking.Scheduler.stop(context);
        }
    }

}
