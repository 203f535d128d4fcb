/*
 * Volley request that decodes the response body as one JSON object and caches it under an entry
 * built by CustomHttpHeaderParser.parseIgnoreCacheHeaders rather than Volley's header-based one.
 * The context is held weakly so a queued request does not keep it alive, and the two int settings
 * are passed through unchanged to that parser.
 */
package com.netease.gameforums.volley;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest{

    /**
     * Cleared once the context is garbage-collected; get() then yields null, and that null is what
     * the cache parser receives.
     */
    private WeakReference<Context> mWeakRef;
    private int mHitButRefreshed;
    private int mExpired;

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Context context, int hitButRefreshed, int expired) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mWeakRef = new WeakReference<Context>(context);
        this.mHitButRefreshed = hitButRefreshed;
        this.mExpired = expired;
    }

    public CustomJsonObjectRequest(String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Context context, int hitButRefreshed, int expired) {
        // Without a method argument, JsonObjectRequest picks GET when jsonRequest is null and POST
        // otherwise.
        super(url, jsonRequest, listener, errorListener);
        this.mWeakRef = new WeakReference<Context>(context);
        this.mHitButRefreshed = hitButRefreshed;
        this.mExpired = expired;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            // Runs on a Volley network thread; the charset comes from the Content-Type header,
            // with Volley's default when it names none.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString),
                    CustomHttpHeaderParser.parseIgnoreCacheHeaders(response, mWeakRef.get(), mHitButRefreshed, mExpired));
        } catch (UnsupportedEncodingException e) {
            // Both decode and JSON failures become a ParseError, which Volley hands to the error
            // listener instead of the success listener.
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
