/*
 * Builds touch listeners that tint an ImageView with the selected-button color while a finger is
 * down and reset it to the transparent color on release or cancel. Both return false, so the view
 * still receives the event and its normal click handling runs.
 */
package com.netease.gameforums.listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.netease.gameforums.R;

public class ListenerUtils {

	/**
	 * Tints the touched view itself. Touches on views that are not ImageViews pass through
	 * unchanged, and a null context turns off all tinting.
	 */
	public static OnTouchListener getFilterOnTouchListener(final Context context) {
		final OnTouchListener listener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (context != null) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (v instanceof ImageView) {
							ImageView iv = (ImageView) v;
							iv.setColorFilter(context.getResources().getColor(R.color.forum_main_title_btn_selected_color));
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						if (v instanceof ImageView) {
							ImageView iv = (ImageView) v;
							iv.setColorFilter(context.getResources().getColor(R.color.transparent));
						}
						break;
					default:
						break;
					}

				}
				return false;
			}
		};
		return listener;
	}
	
	/**
	 * Tints the given iv whatever view the listener is attached to, so a larger touch area can
	 * highlight a separate icon. A null iv or context does nothing.
	 */
	public static OnTouchListener getFilterOnTouchListener(final Context context, final ImageView iv) {
		final OnTouchListener listener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (iv != null && context != null) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iv.setColorFilter(context.getResources().getColor(R.color.forum_main_title_btn_selected_color));
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						iv.setColorFilter(context.getResources().getColor(R.color.transparent));
						break;
					default:
						break;
					}

				}
				return false;
			}
		};
		return listener;
	}
	
}
