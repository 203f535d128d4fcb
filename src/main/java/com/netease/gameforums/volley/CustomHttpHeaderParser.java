package com.netease.gameforums.volley;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * Cache entries with the app's own lifetimes instead of the server's cache headers.
 */
public class CustomHttpHeaderParser {

    /**
     * Volley serves the cached copy and refreshes it in the background after softMinutes, and
     * fetches anew after hardMinutes. The server's Cache-Control / Expires are ignored; Date and
     * ETag are kept. The context may be null; it is not needed here.
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response, Context context,
                                                      long softMinutes, long hardMinutes) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        String date = headers.get("Date");

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = headers.get("ETag");
        entry.serverDate = date != null ? HttpHeaderParser.parseDateAsEpoch(date) : 0;
        entry.softTtl = now + softMinutes * 60 * 1000;
        entry.ttl = now + hardMinutes * 60 * 1000;
        entry.responseHeaders = headers;
        return entry;
    }
}
