/*
 * Stand-in for the NOS upload SDK's CallRet, written from this app's calls: the outcome of an
 * upload, that is the HTTP status (-1 if no answer came) and the answer body or error text.
 */
package com.netease.cloud.nos.android.core;

public class CallRet {

    private final int mHttpCode;
    private final String mResponse;

    public CallRet(int httpCode, String response) {
        mHttpCode = httpCode;
        mResponse = response;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    public String getResponse() {
        return mResponse;
    }
}
