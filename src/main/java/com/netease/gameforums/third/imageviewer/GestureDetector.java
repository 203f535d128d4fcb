/*
 * Takes motion events and reports whether a scale gesture is in progress, passing results to a
 * listener.
 */
package com.netease.gameforums.third.imageviewer;

import android.view.MotionEvent;

public interface GestureDetector {
	public boolean onTouchEvent(MotionEvent ev);

	public boolean isScaling();

	public void setOnGestureListener(OnGestureListener listener);
}
