package com.nornera.android.core.communication.util;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;

/**
 * Defines some commonly used HTTP parameters.
 */
public final class HttpUtils
{

    public static final String ACCEPT = "Accept", CACHE_CONTROL = "Cache-Control",
            CONTENT_TYPE = "Content-Type", UTF_8 = "UTF-8",
            CONTENT_TYPE_JSON = "application/json", CONTENT_TYPE_TEXT = "text/plain",
            CONTENT_TYPE_TEXT_HTML = "text/html",
            CACHE_CONTROL_NO_STORE = "no-store", CACHE_CONTROL_NO_CACHE = "no-cache";

    private HttpUtils(){}

    public static HashMap<String, String> getHeaderGroupForAnything(){
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(ACCEPT, "*/*");
        return headers;
    }

    public static HashMap<String, String> getHeaderGroupForHtml( Context context )
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(ACCEPT, CONTENT_TYPE_TEXT_HTML);
        headers.put("User-Agent", WebViewHelper.getDefaultUserAgentString(context));
        return headers;
    }

    public static HashMap<String, String> getHeaderGroupForJson(){
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(ACCEPT, CONTENT_TYPE_JSON);
        return headers;
    }

    public static HashMap<String, String> getHeaderGroupForOauth( String oauthKey,
                                                                  String oauthSecret )
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Null key or secret becomes the text "null"; getBytes uses the platform default charset.
        String credentials = oauthKey + ":" + oauthSecret;
        headers.put(
                "Authorization",
                "Basic "+Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP)
        );
        headers.put(CONTENT_TYPE, "application/x-www-form-urlencoded;charset=UTF-8");
        return headers;
    }

    public static String getOauthBody(){
        return "grant_type=client_credentials";
    }
    
    /**
     * Checks whether a content-type string corresponds with an acceptance string.
     * 
     * @param validString should be in the form of 'type/subtype', e.g: 'text/html'
     * @param testedString follows the same definition as validString.
     *            
     * @return true if the mime type names match, false otherwise.
     */
    public static boolean isAcceptableContentType( String validString, String testedString ){
        boolean result = false;
        if( validString != null && !validString.equals("*/*") )
        {
            if(testedString != null){
                String[] acceptString = validString.split("/");
                String[] contentTypeString = testedString.split("/");
                
                // The parts are used as regular expressions, except that a "*" subtype in the accept
                // string is a wildcard; parameters after ";" in the tested string are ignored, and a
                // tested string with no "/" throws ArrayIndexOutOfBoundsException.
                String contentSubtype = contentTypeString[1].split(";")[0].trim();
                if (contentTypeString[0].matches(acceptString[0])
                        && (acceptString[1].equals("*") || contentSubtype.matches(acceptString[1]))){
                    result=true;
                }
            }
        }else{
            result=true;
        }
        
        return result;
    }
}
