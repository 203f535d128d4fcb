package com.netease.gameservice.util;

import android.content.Context;
import android.widget.Toast;

import com.netease.gameforums.R;
import com.netease.gameservice.ui.widget.GSToastBottom;
import com.netease.gameservice.ui.widget.GSToastCenter;

public class ToastUtils {

	public static boolean isShow = true;

	private ToastUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * Short toast
	 * 
	 * @param context
	 *            a context reference
	 * @param message
	 *            message text
	 */
	public static void showShort(Context context, CharSequence message) {
		if (context != null && isShow) {
			new GSToastBottom(context, message.toString(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Short toast
	 * 
	 * @param context
	 *            a context reference
	 * @param message
	 *            message string
	 */
	public static void showShort(Context context, String message) {
		if (context != null && isShow) {
			new GSToastBottom(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Long toast
	 * 
	 * @param context
	 *            a context reference
	 * @param message
	 *            message text
	 */
	public static void showLong(Context context, CharSequence message) {
		if (context != null && isShow) {
			new GSToastBottom(context, message.toString(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Long toast
	 * 
	 * @param context
	 *            a context reference
	 * @param message
	 *            message string
	 */
	public static void showLong(Context context, String message) {
		if (context != null && isShow) {
			new GSToastBottom(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Custom toast
	 * 
	 * @param context
	 *            a context reference
	 * @param message
	 *            message text
	 * @param duration
	 *            duration, {@link Toast#LENGTH_SHORT} or
	 *            {@link Toast#LENGTH_LONG}
	 */
	public static void showCustom(Context context, CharSequence message,
			int duration) {
		if (context != null && isShow) {

			new GSToastBottom(context, message.toString(), duration).show();
		}
	}

	/**
	 * Custom toast
	 * 
	 * @param context
	 *            a context reference
	 * @param message
	 *            message string
	 * @param duration
	 *            duration, {@link Toast#LENGTH_SHORT} or
	 *            {@link Toast#LENGTH_LONG}
	 */
	public static void showCustom(Context context, String message, int duration) {
		if (context != null && isShow) {
			new GSToastBottom(context, message, duration).show();
		}
	}
	
	public static void showBigTips(Context mContext, int drawableId,String tip,int duration){
		if(mContext != null){
			new GSToastCenter(mContext, drawableId, tip, duration).show();
		}
	}
	public static void showSuccessTips(Context mContext,String tip){
		if(mContext != null){
			showBigTips(mContext, R.drawable.icon_succeed, tip,Toast.LENGTH_SHORT);
		}
	}
}
