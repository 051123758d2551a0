/*
 * Pairs a URL with an HTTP method code and maps the code to its method name; codes 0 and 1 have
 * constants, while put and delete use the bare codes 2 and 3. formatUrl fills String.format
 * placeholders in the URL, and createQuery replaces it with the output of a lazily built
 * URIBuilder. Both change this object and return it for chaining.
 */
package com.nornera.android.core.communication.util;

public final class RestfulMethod
{

    public static final int GET = 0, POST = 1;

    private URIBuilder uriBuilder;
    private final int methodCode;
    private String url;

    public RestfulMethod(int method, String url){
        methodCode = method;
        this.url = url;
    }

    /**
     * Copies the code and URL but not the cached URIBuilder, so the copy builds its own from its
     * URL.
     */
    public RestfulMethod(RestfulMethod r){
        this.methodCode = r.methodCode;
        this.url = r.url;
    }

    /**
     * Built once, from the URL at first use; later setUrl or formatUrl calls do not reach a
     * builder that already exists.
     */
    private URIBuilder getUriBuilder(){
        if (uriBuilder == null)
        {
            uriBuilder = new URIBuilder(url);
        }
        return uriBuilder;
    }
    
    public static RestfulMethod delete(String url){
        return new RestfulMethod(3, url);
    }
    
    public static RestfulMethod get(String url){
        return new RestfulMethod(GET, url);
    }

    public static RestfulMethod post( String url ) {
        return new RestfulMethod(POST, url);
    }
    
    public static RestfulMethod put(String url){
        return new RestfulMethod(2, url);
    }
    
    public final RestfulMethod createQuery(){
        // Replaces the URL with the builder's rebuilt form as parsed by the platform Uri; no
        // parameters are added here.
        url = getUriBuilder().toString();
        return this;
    }

    
    public final RestfulMethod formatUrl(Object... urlValues){
        // E.g. "/users/%s/items" with "42" becomes "/users/42/items"; fewer values than
        // placeholders throws MissingFormatArgumentException.
        url = String.format(url, urlValues);
        return this;
    }
    
    public final String getMethod(){
        String name;
        switch (methodCode)
        {
            case POST:
                name = "POST";
                break;
            case 2:
                name = "PUT";
                break;
            case 3:
                name = "DELETE";
                break;
            // Any other code, including GET's 0, maps to "GET".
            default:
                name = "GET";
                break;
        }
        return name;
    }
        
    public final String getUrl(){
        return url;
    }
    
    public final void setUrl( String url )
    {
        this.url = url;
    }

}
