/*
 * Wraps android.util.Log behind one static level shared by the whole push client. The level starts
 * at 0, so nothing is logged until setLevel raises it. Each method logs only when the level
 * reaches its own threshold.
 */
package com.netease.pushservice.utils;

import android.util.Log;

/**
 * Logging of the push client. Level 0 logs nothing, 1 errors, 2 also info, 3 also debug.
 */
public class LogUtil {

    private static int level = 0;

    public static String makeLogTag(Class<?> cls) {
        String tag = "Push_" + cls.getSimpleName();
        // Tags are cut to Android's 23-character tag limit. For example,
        // "Push_SystemMessageReceiver" has 26 characters and becomes "Push_SystemMessageRecei".
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void setLevel(int level) {
        LogUtil.level = level;
    }

    public static void d(String tag, String msg) {
        if (level >= 3) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level >= 2) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level >= 1) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (level >= 1) {
            Log.e(tag, msg, tr);
        }
    }
}
