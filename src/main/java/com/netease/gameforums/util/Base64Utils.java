package com.netease.gameforums.util;

import android.util.Base64;

/**
 * 标准 BASE64 编解码（不换行）
 */
public class Base64Utils {
    private static final String TAG = "Base64Utils";

    /**
     * @return null for null input
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Characters outside the BASE64 alphabet (e.g. line breaks) are skipped. Null input, or a
     * malformed ending, gives null.
     */
    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        try {
            return Base64.decode(str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogHelper.e(TAG, e.toString());
            return null;
        }
    }
}
