/*
 * Builds the request that fetches an authentication token, then feeds the reply back into that
 * token. build() makes JSON request params aimed at the token's authentication URL, with headers
 * made from the client id and secret and a fixed body. convert() turns the raw reply bytes into a
 * JSONObject, and onAuthCompleted() passes that object to the token so it can update itself.
 * addTokenToRequest() uses the same token to attach it as a URL parameter to other requests.
 */
package com.nornera.android.core.communication.builders;

import android.content.Context;

import com.nornera.android.core.communication.AuthRequestBuilder;
import com.nornera.android.core.communication.AuthenticationToken;
import com.nornera.android.core.communication.DataConverter;
import com.nornera.android.core.communication.requests.params.HttpRequestParams;
import com.nornera.android.core.communication.requests.params.JsonRequestParams;
import com.nornera.android.core.communication.util.HttpUtils;
import com.nornera.android.core.communication.util.RestfulMethod;
import com.nornera.android.core.util.Validator;

import org.json.JSONObject;

public class BaseAuthenticationRequestBuilder extends AuthRequestBuilder<JSONObject> {
    private final AuthenticationToken authenticationToken;
    private final Context appContext;

    public BaseAuthenticationRequestBuilder(Context appContext, AuthenticationToken authenticationToken) {
        // Keeps the application context rather than the one passed in; a null context throws
        // NullPointerException here.
        this.appContext = appContext.getApplicationContext();
        this.authenticationToken = authenticationToken;
    }

    @Override
    public void addTokenToRequest(HttpRequestParams requestParams) {
        // With no key name there is nothing to pair the token value with, so the request is left
        // unchanged.
        if(Validator.isNullOrEmpty(authenticationToken.getTokenKey())){
            return;
        }
        requestParams.addUrlParam(authenticationToken.getTokenKey(), authenticationToken.getToken());
    }

    @Override
    public HttpRequestParams build() throws Throwable {
        Validator.notNull(authenticationToken, "Authentication Token");

        JsonRequestParams params = new JsonRequestParams(appContext, new RestfulMethod(
                1, authenticationToken.getAuthenticationUrl()
        ));
        params.setHeaders(HttpUtils.getHeaderGroupForOauth(
                authenticationToken.getClientId(),
                authenticationToken.getSecret()));
        params.setBody(HttpUtils.getOauthBody());

        return params;
    }

    @Override
    public JSONObject convert(byte[] data) throws Exception {
        return DataConverter.JSON.convert(data);
    }

    @Override
    public AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }

    @Override
    public void onAuthCompleted(JSONObject data) {
        authenticationToken.update(data);
    }

}
