/*
 * Receives recognized gestures: drag deltas, a fling's start point and velocity, and a scale
 * factor with its focus.
 */
package com.netease.gameforums.third.imageviewer;

public interface OnGestureListener {

	public void onDrag(float dx, float dy);

	public void onFling(float startX, float startY, float velocityX, float velocityY);

	public void onScale(float scaleFactor, float focusX, float focusY);
	
}
