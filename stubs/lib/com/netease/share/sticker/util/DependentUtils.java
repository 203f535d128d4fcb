/*
 * Stand-in for the NetEase sticker module's DependentUtils, written from this app's calls. The
 * module would keep the app's context, channel and data path for its sticker screens; this app
 * shows none of them, so init keeps nothing.
 */
package com.netease.share.sticker.util;

import android.content.Context;

public class DependentUtils {

    public static void init(Context context, String channel, String dataPath) {
    }
}
