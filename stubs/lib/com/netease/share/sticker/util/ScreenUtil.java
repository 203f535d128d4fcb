/*
 * Stand-in for the NetEase sticker module's ScreenUtil, written from this app's calls: screen
 * size and density read from the context in init (the application calls it first), dp and sp
 * conversion, and the status bar height.
 */
package com.netease.share.sticker.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static int screenWidth;
    public static int screenHeight;
    private static float sDensity;
    private static float sScaledDensity;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        sDensity = dm.density;
        sScaledDensity = dm.scaledDensity;
    }

    public static int dip2px(float dp) {
        return (int) (dp * sDensity + 0.5f);
    }

    public static int sp2px(float sp) {
        return (int) (sp * sScaledDensity + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
