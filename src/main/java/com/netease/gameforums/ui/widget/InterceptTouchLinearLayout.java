/*
 * A LinearLayout that passes the touch events it sees during interception to one outside listener,
 * without taking the gesture away from its children.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 自定义LinearLayout类 设置OnInterceptTouchListener接口完成触碰侦听
 */
public class InterceptTouchLinearLayout extends LinearLayout {

	/**
	 * 自定义OnInterceptTouchListener接口
	 */
	public interface OnInterceptTouchListener {
		/** 处理触碰事件 */
		void onInterceptTouchEvent(MotionEvent event);
	}

	/** 触碰侦听 */
	private OnInterceptTouchListener mOnInterceptTouchListener;

	public InterceptTouchLinearLayout(Context context) {
		super(context);
	}

	public InterceptTouchLinearLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With no listener set, interception does nothing but return false.
		if (mOnInterceptTouchListener != null) {
			mOnInterceptTouchListener.onInterceptTouchEvent(event);
		}
		// Returning false means the layout never intercepts, so children keep receiving the
		// gesture and the listener can only observe it.
		return false;
	}

	/** 设置触碰侦听 */
	public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
		mOnInterceptTouchListener = listener;
	}

}
