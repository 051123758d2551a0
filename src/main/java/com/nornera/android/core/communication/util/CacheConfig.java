package com.nornera.android.core.communication.util;

/**
 * Determines how a response that is to be cached interacts with its older version.
 */
public class CacheConfig
{

    public enum Type
    {
        /**
         * Do not follow any caching procedures.
         */
        DISABLED,
        /**
         * DEFAULT reads and writes the cache; FORCE_UPDATE skips reading but still stores the
         * response.
         */
        DEFAULT,
        FORCE_UPDATE
    }

    private Type type;

    private String key;

    private CacheConfig( Type type )
    {
        this.type = type;
    }

    public CacheConfig( String key, Type type )
    {
        this.key = key;
        this.type = type;
    }

    /**
     * Returns a new instance each call with a null key, so callers may change it without affecting
     * others.
     */
    public static CacheConfig getDisabledConfig(){
        return new CacheConfig(CacheConfig.Type.DISABLED);
    }

    public String getKey(){
        return key;
    }

    public Type getType()
    {
        return type;
    }

    public boolean isEnabled(){
        return getType() == Type.DEFAULT;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public void setType( Type type )
    {
        this.type = type;
    }

}
