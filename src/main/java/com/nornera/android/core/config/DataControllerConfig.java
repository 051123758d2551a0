/*
 * Holds a set of limits and an enabled flag that the JsonableModel mapping fills from the JSON
 * keys named in the annotations, plus a RestfulMethod that only code sets. An instance starts
 * either from the fixed defaults in reset or from a JSONObject passed to parseFromJSON. The
 * getters expose the values. equals and hashCode compare every field, service included, so two
 * configs match only when all limits, the flag and the service agree.
 */
package com.nornera.android.core.config;

import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.serialization.json.JsonableModel;

import org.json.JSONObject;

public class DataControllerConfig extends JsonableModel
{

    @JsonField(key = "max_transf_3g")
    private int limitWWANSize;

    @JsonField(key = "tt_interval")
    private long tentativeTransmissionsInterval;

    @JsonField(key = "min_space_req")
    private long minimumFreeSpaceRequired;

    @JsonField(key = "max_mem_size")
    private int maxMemorySize;

    @JsonField(key = "max_file_size")
    private long maxFileSize;

    @JsonField(key = "max_db_rows")
    private int maxDatabaseRows;

    @JsonField(key = "enabled")
    public boolean mEnabled;

    /**
     * This field has no JsonField annotation, so JSON parsing does not fill it. Only setService
     * assigns it, and reset leaves it unchanged.
     */
    private RestfulMethod service;


    // //////////////
    // Constructors
    // //////////////
    public DataControllerConfig()
    {
        reset();
    }

    public DataControllerConfig(JSONObject jsonObject)
            throws InvalidMappingException
    {
        // Unlike the no-argument constructor, this one does not call reset, so the defaults are
        // not applied before parsing.
        this.parseFromJSON(jsonObject);
    }

    // //////////////
    // Overrides
    // //////////////
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataControllerConfig that = (DataControllerConfig) o;

        if (limitWWANSize != that.limitWWANSize) return false;
        if (tentativeTransmissionsInterval != that.tentativeTransmissionsInterval) return false;
        if (minimumFreeSpaceRequired != that.minimumFreeSpaceRequired) return false;
        if (maxMemorySize != that.maxMemorySize) return false;
        if (maxFileSize != that.maxFileSize) return false;
        if (maxDatabaseRows != that.maxDatabaseRows) return false;
        if (mEnabled != that.mEnabled) return false;
        // Two null services count as equal; otherwise the service's own equals decides.
        return !(service != null ? !service.equals(that.service) : that.service != null);
    }

    // /////////////////////////
    // Getters / Setters
    // /////////////////////////

    public int getLimitWWANSize()
    {
        return limitWWANSize;
    }

    public int getMaxDatabaseRows()
    {
        return maxDatabaseRows;
    }

    public long getMaxFileSize()
    {
        return maxFileSize;
    }

    public int getMaxMemorySize()
    {
        return maxMemorySize;
    }

    public long getMinimumFreeSpaceRequired()
    {
        return minimumFreeSpaceRequired;
    }

    public RestfulMethod getService()
    {
        return service;
    }

    public long getTentativeTransmissionsInterval()
    {
        return tentativeTransmissionsInterval;
    }

    @Override
    public int hashCode()
    {
        int result = limitWWANSize;
        // Each long is folded to an int by XORing its high and low 32 bits, the same form
        // Long.hashCode uses. Every field that equals compares is hashed, so equal configs get
        // equal hashes.
        result = 31 * result + (int) (tentativeTransmissionsInterval ^ (tentativeTransmissionsInterval >>> 32));
        result = 31 * result + (int) (minimumFreeSpaceRequired ^ (minimumFreeSpaceRequired >>> 32));
        result = 31 * result + maxMemorySize;
        result = 31 * result + (int) (maxFileSize ^ (maxFileSize >>> 32));
        result = 31 * result + maxDatabaseRows;
        result = 31 * result + (mEnabled ? 1 : 0);
        result = 31 * result + (service != null ? service.hashCode() : 0);
        return result;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void reset()
    {
        limitWWANSize = 30 * 1024;
        // The product is computed in int arithmetic and then widened. 24 * 60 * 60 * 1000 =
        // 86,400,000, which is within int range. The neighbouring defaults work out to 30,720,
        // 10,485,760 and 1,048,576.
        tentativeTransmissionsInterval = 24 * 60 * 60 * 1000; // 24 hours
        minimumFreeSpaceRequired = 10 * 1024 * 1024; // 10M
        maxMemorySize = 10;
        maxFileSize = 1 * 1024 * 1024;
        maxDatabaseRows = 500;
        mEnabled = true;
    }

    public void setService(RestfulMethod service)
    {
        this.service = service;
    }

}
