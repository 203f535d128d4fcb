/*
 * Stand-in for the NOS upload SDK's Util, written from this app's calls. The SDK keeps the
 * context of an unfinished upload under the file's path so it can resume; the stand-in always
 * sends a file whole, so no context is ever kept and getData finds none.
 */
package com.netease.cloud.nos.android.utils;

import android.content.Context;

public class Util {

    public static String getData(Context context, String key) {
        return null;
    }
}
