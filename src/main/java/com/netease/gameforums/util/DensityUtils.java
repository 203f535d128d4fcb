/*
 * Converts dp to whole pixels at the device density, rounding to the nearest pixel by adding 0.5
 * before truncating.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * 尺寸单位换算
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
