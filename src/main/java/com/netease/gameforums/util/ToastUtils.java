/*
 * Static helpers that show the app's own toasts: bottom toasts in short, long or custom durations,
 * and centered icon tips. Bottom toasts are skipped when the context is null or isShow is false,
 * while the centered tips ignore isShow.
 */
package com.netease.gameforums.util;

import android.content.Context;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameforums.ui.widget.GSToastBottom;
import com.netease.gameforums.ui.widget.GSToastCenter;

public class ToastUtils {
	/**
	 * Global switch for the bottom toasts only; showBigTips and showSuccessTips do not check it.
	 */
	public static boolean isShow = true;
	
    private ToastUtils() {
        // Throwing here blocks creating an instance even through reflection.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void showShort(Context context, CharSequence message) {
    	if (context != null && isShow) {
    		// The CharSequence overloads go through toString(), so a null message throws rather
    		// than showing nothing.
    		new GSToastBottom(context, message.toString(), Toast.LENGTH_SHORT).show();
    	}
    }

    public static void showShort(Context context, String message) {
    	if (context != null && isShow) {
    		new GSToastBottom(context, message, Toast.LENGTH_SHORT).show();
    	}
    }

    public static void showLong(Context context, CharSequence message) {
    	if (context != null && isShow) {
    		new GSToastBottom(context, message.toString(), Toast.LENGTH_LONG).show();
    	}
    }
    
    public static void showLong(Context context, String message) {
    	if (context != null && isShow) {
    		new GSToastBottom(context, message, Toast.LENGTH_LONG).show();
    	}
    }

    public static void showCustom(Context context, CharSequence message, int dur) {
    	if (context != null && isShow) {
    		new GSToastBottom(context, message.toString(), dur).show();
    	}
    }

    public static void showCustom(Context context, String message, int dur) {
    	if (context != null && isShow) {
    		new GSToastBottom(context, message, dur).show();
    	}
    }

    public static void showBigTips(Context context, int iconId, String text, int showDuration) {
		if (context != null) {
			new GSToastCenter(context, iconId, text, showDuration).show();
		}
	}

	public static void showSuccessTips(Context context, String text) {
		if (context != null) {
			// Uses the success icon and the short duration.
			showBigTips(context, R.drawable.icon_succeed, text, Toast.LENGTH_SHORT);
		}
	}
}
