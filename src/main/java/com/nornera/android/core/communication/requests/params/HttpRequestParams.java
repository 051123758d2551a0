/*
 * Holds the settings for one HTTP request: target URL, method name, headers, query parameters,
 * body bytes and cache settings, with most setters returning this for chaining. The constructor
 * copies the URL and method name out of a RestfulMethod and starts with an empty header map and a
 * disabled cache config. Query parameters added with addUrlParam only reach the URL after buildUrl
 * runs; until then getUrl returns the base URL unchanged. Bodies set from text or JSON are UTF-8
 * encoded and flagged readable, while raw byte bodies are flagged unreadable.
 */
package com.nornera.android.core.communication.requests.params;

import android.content.Context;

import com.nornera.android.core.communication.util.CacheConfig;
import com.nornera.android.core.communication.util.HttpUtils;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.communication.util.URIBuilder;
import com.nornera.android.core.util.Validator;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the HTTP parameters to be used by {@link com.nornera.android.core.communication.requests.HttpRequest} instances. These include header
 * definitions, URL, method, cache config and body.
 */
public class HttpRequestParams
{

    /**
     * builtUrl stays null until buildUrl runs with at least one query parameter; getUrl prefers it
     * over baseUrl.
     */
    private String baseUrl, builtUrl;

    private Context context;

    private HashMap<String,String> headers;

    private HashMap<String, Object> urlParams;

    private byte[] body;

    /**
     * True only when the body came from the String or JSONObject setter, so it can be decoded back
     * to text.
     */
    private boolean bodyReadable;

    private String method;

    private CacheConfig cacheConfig;

    public HttpRequestParams( Context context, RestfulMethod restfulMethod )
    {
        // A null context fails here, before any field is set.
        Validator.notNull(context, "Context");
        this.context = context;
        this.headers = new HashMap<String, String>();
        this.cacheConfig = CacheConfig.getDisabledConfig();
        // Only the URL string is taken, so later changes to the RestfulMethod do not affect these
        // params.
        setUrl(restfulMethod.getUrl());
        method = restfulMethod.getMethod();
    }

    /**
     * Shorthand for a GET request: the RestfulMethod built here reports "GET" from getMethod.
     */
    public HttpRequestParams( Context context, String url )
    {
        this(context, new RestfulMethod(RestfulMethod.GET, url));
    }


    public void addHeader( String key, String value )
    {
        // Guards against a null map left by setHeaders(null).
        if(headers == null){
            headers = new HashMap<String, String>();
        }
        headers.put(key, value);
    }

    /**
     * Values are stored as Object so URIBuilder can also expand arrays and collections, though
     * this method only accepts strings. Adding the same key again replaces the earlier value.
     */
    public HttpRequestParams addUrlParam( String key, String value )
    {
        if(urlParams == null){
            urlParams = new HashMap<String, Object>();
        }
        urlParams.put(key, value);
        return this;
    }

    public void buildUrl() throws UnsupportedEncodingException, JSONException
    {
        if(urlParams != null){
            builtUrl = URIBuilder.appendQueryToUrl(baseUrl, urlParams);
        }
    }

    public byte[] getBody()
    {
        return body;
    }

    /**
     * The stored bytes are decoded as UTF-8 whichever setter produced them; with no body set, the
     * null array reaches the String constructor and throws NullPointerException.
     */
    public String getBodyAsString() throws UnsupportedEncodingException
    {
        return new String(body, HttpUtils.UTF_8);
    }

    public CacheConfig getCacheConfig()
    {
        return cacheConfig;
    }

    public Context getContext()
    {
        return context;
    }

    public HashMap<String, String> getHeaders()
    {
        return headers;
    }

    public String getMethod()
    {
        return method;
    }

    /**
     * Returns the query-expanded URL once buildUrl has produced one, else the base URL.
     */
    public String getUrl()
    {
        return (builtUrl != null) ? builtUrl : baseUrl;
    }

    public boolean isBodyReadable()
    {
        return bodyReadable;
    }

    /**
     * Only DEFAULT counts here; FORCE_UPDATE returns false.
     */
    public boolean isCacheEnabled()
    {
        return cacheConfig != null && cacheConfig.getType() == CacheConfig.Type.DEFAULT;
    }

    /**
     * Broader than isCacheEnabled: DEFAULT and FORCE_UPDATE both return true, and a null config
     * returns false.
     */
    public boolean isResponseCacheable()
    {
        return cacheConfig != null && cacheConfig.getType() != CacheConfig.Type.DISABLED;
    }

    public HttpRequestParams setBody( String body ) throws UnsupportedEncodingException
    {
        // A null string clears the body but still marks it readable.
        this.body = (body != null) ? body.getBytes(HttpUtils.UTF_8) : null;
        this.bodyReadable = true;
        return this;
    }

    public HttpRequestParams setBody( JSONObject body ) throws UnsupportedEncodingException
    {
        this.body = (body != null) ? body.toString().getBytes(HttpUtils.UTF_8) : null;
        this.bodyReadable = true;
        return this;
    }

    public HttpRequestParams setBody( byte[] body )
    {
        this.body = body;
        // Raw bytes carry no known text encoding, so the body is marked unreadable.
        this.bodyReadable = false;
        return this;
    }

    public void setCacheConfig( CacheConfig cacheConfig )
    {
        this.cacheConfig = cacheConfig;
    }

    public HttpRequestParams setContext( Context context )
    {
        this.context = context;
        return this;
    }

    /**
     * Replaces the whole map, dropping headers added earlier; later addHeader calls write into the
     * map passed here.
     */
    public HttpRequestParams setHeaders( HashMap<String, String> headers )
    {
        this.headers = headers;
        return this;
    }

    /**
     * Changes only the base URL; a URL already produced by buildUrl still wins in getUrl until
     * buildUrl runs again.
     */
    public void setUrl( String url )
    {
        this.baseUrl = url;
    }

}
