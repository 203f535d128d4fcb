/*
 * Volley JSON request that sends the stored forum cookie and client IP with every attempt and,
 * while parsing the reply, asks CookiesConfig whether the cookies need renewing. When
 * needRefreshCookies returns true, getNetWorkCookieData is called with the context on the Volley
 * worker thread that runs parseNetworkResponse, so delivery of this response waits until that call
 * returns. The success result is cached the same way as CustomJsonObjectRequest, through
 * CustomHttpHeaderParser.parseIgnoreCacheHeaders.
 */
package com.netease.gameforums.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.netease.gameforums.config.CookiesConfig;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsingForumCookieJsonObjectRequest extends JsonObjectRequest {

    /**
     * Weak so a pending request does not keep the context alive; get() may return null after
     * collection, and that null is then passed to every CookiesConfig call.
     */
    private WeakReference<Context> mWeakRef;
    private int mHitButRefreshed;
    private int mExpired;

    public UsingForumCookieJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                             Context context, int hitButRefreshed, int expired) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mWeakRef = new WeakReference<Context>(context);
        this.mHitButRefreshed = hitButRefreshed;
        this.mExpired = expired;
    }

    public UsingForumCookieJsonObjectRequest(String url, JSONObject jsonRequest,
                                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Context context,
                                             int hitButRefreshed, int expired) {
        super(url, jsonRequest, listener, errorListener);
        this.mWeakRef = new WeakReference<Context>(context);
        this.mHitButRefreshed = hitButRefreshed;
        this.mExpired = expired;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // Parsed once here so the reply's own content can decide whether a cookie refresh is
            // needed; a body that is not a JSON object fails here and skips the check.
            JSONObject jsonObject = new JSONObject(jsonString);
            if (CookiesConfig.needRefreshCookies(mWeakRef.get(), jsonObject)) {
                CookiesConfig.getNetWorkCookieData(mWeakRef.get());
                jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
            }
            result = Response.success(new JSONObject(jsonString),
                    CustomHttpHeaderParser.parseIgnoreCacheHeaders(response, mWeakRef.get(), mHitButRefreshed, mExpired));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    /**
     * Volley calls this each time it performs the request, so cookies are read fresh on every
     * attempt, including retries. The same stored IP is sent in both X-Forwarded-For and
     * Client-IP.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        CookiesConfig.CookieData cookieData = CookiesConfig.getCookies(mWeakRef.get());
        String cookie = cookieData.cookie;

        // A fresh map holding only these three headers is returned.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", cookie);
        headers.put("X-Forwarded-For", cookieData.ip);
        headers.put("Client-IP", cookieData.ip);
        return headers;
    }
}
