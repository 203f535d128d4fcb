/*
 * Tells whether external storage is mounted with read and write access.
 */
package com.netease.gameforums.util;

import android.os.Environment;

/**
 * 外部存储（SD 卡）
 */
public class ExternalStorageUtils {

    public static boolean IsSDCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
