package com.nornera.android.core.config;

import android.content.Context;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.serialization.json.JsonableModel;
import com.nornera.android.core.serialization.json.PersistentJsonableModel;

import java.util.concurrent.TimeUnit;

public abstract class ConfigurationModel extends PersistentJsonableModel
{
    public static final String TAG = Logger.makeTag(ConfigurationModel.class);

    // Constants
    protected static final long DEFAULT_SELF_UPDATE_TIME = TimeUnit.DAYS.toMillis(1);

    // JSON attributes

    @JsonableModel.JsonField(key = "lst_up_ts")
    public long mLastUpdateTimestamp;

    /**
     * Interval in milliseconds; defaults to one day, so with a last update at 0 the model counts
     * as outdated from the start.
     */
    @JsonableModel.JsonField(key = "su_time")
    public long mSelfUpdateInterval = DEFAULT_SELF_UPDATE_TIME;

    /**
     * Creates a ConfigurationModel. The abstract method <code>reset</code> is invoked first, leaving to subclasses
     * the responsibility to establish the default values of the configuration parameters, and then the saved
     * values are restored.
     * @param context the application context
     * @param version the model version
     */
    public ConfigurationModel(Context context, int version)
    {
        // Defaults are applied before restore so any value missing from the saved data keeps its
        // default rather than zero.
        super(version, true);

        // Calls the reset method to initialize the default state, and tries to obtain it's saved values
        reset();
        restore(context);
    }

    /**
     * @see PersistentJsonableModel#clear(Context)
     */
    @Override
    public boolean clear(Context context)
    {
        boolean clean = super.clear(context);

        // Fields are reset only when the persisted copy was actually cleared, keeping memory and
        // storage in step.
        if (clean)
        {
            // Reset external parameters
            mLastUpdateTimestamp = 0;

            // Finally reset
            reset();
        }

        return clean;
    }

    /**
     * Indicates whether the configuration execution time has exceeded and should be updated.
     * @return a {@link  boolean} indicating if the configuration is outdated.
     */
    public boolean isOutdated()
    {
        // Example: last update 1000 and interval 86400000 gives outdated only once the clock
        // passes 86401000. The sum can overflow if either value is near Long.MAX_VALUE.
        return System.currentTimeMillis() > (mLastUpdateTimestamp + mSelfUpdateInterval);
    }

    /**
     * Should reset to default values all the sub-class attributes.
     */
    public abstract void reset();

}
