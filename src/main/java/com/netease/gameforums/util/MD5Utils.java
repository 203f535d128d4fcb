package com.netease.gameforums.util;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5Utils {
    private static final String TAG = "MD5Utils";

    /**
     * @return the MD5 of the UTF-8 bytes as 32 lower-case hex digits; "" for null input
     */
    public static String generateMD5(String str) {
        if (str == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogHelper.e(TAG, e.toString());
            return "";
        }
    }
}
